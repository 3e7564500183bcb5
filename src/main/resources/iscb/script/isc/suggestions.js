[
  {"label": "isEmpty", "kind": "Function", "insertText": "isEmpty(${1:value})", "detail": "isEmpty(value): boolean 为 null 或空串"},
  {"label": "parseJson", "kind": "Function", "insertText": "parseJson(${1:text})", "detail": "parseJson(text: string): any 解析 JSON"},
  {"label": "toJson", "kind": "Function", "insertText": "toJson(${1:value})", "detail": "toJson(value): string 转为 JSON"},
  {"label": "isQname", "kind": "Function", "insertText": "isQname(${1:name})", "detail": "isQname(name: string): boolean 是否合法的限定名"}
]
