{
  "$src": {"label": "$src", "kind": "Variable", "insertText": "$src", "detail": "源数据行（Map）"},
  "$tar": {"label": "$tar", "kind": "Variable", "insertText": "$tar", "detail": "目标数据行（Map）"},
  "$input": {"label": "$input", "kind": "Variable", "insertText": "$input", "detail": "API 输入参数（Map）"},
  "$flow": {"label": "$flow", "kind": "Variable", "insertText": "$flow", "detail": "流程变量（Map）"},
  "now": {"label": "now", "kind": "Function", "insertText": "now()", "detail": "now(): Date 当前时间"},
  "log": {"label": "log", "kind": "Function", "insertText": "log(${1:msg})", "detail": "log(msg: string): void 写日志"}
}
