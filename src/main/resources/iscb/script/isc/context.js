{
  "tool": [
    {"text": "now;", "desc": "当前时间"},
    {"text": "log;", "desc": "写日志"}
  ],
  "data_copy_mapping_script": [
    {"text": "$src;", "desc": "源数据行"},
    {"text": "$tar;", "desc": "目标数据行"},
    {"text": "log;", "desc": "写日志"}
  ],
  "api_script": [
    {"text": "$input;", "desc": "API 输入参数"},
    {"text": "log;", "desc": "写日志"}
  ],
  "sf_script_node": [
    {"text": "$flow;", "desc": "流程变量"},
    {"text": "log;", "desc": "写日志"}
  ]
}
