package kd.isc.iscb.util.script;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

import kd.isc.iscb.util.except.IscBizException;

/**
 * Script helpers: syntax check of the app's JavaScript-like scripts and JSON parsing.
 */
public class Script {

    /**
     * The syntax tree of the script. A script runs as a function body, so a top-level "return" is
     * allowed; the body starts on line 1 so reported lines are the script's own.
     */
    public static AstRoot parse(String script) {
        CompilerEnvirons env = new CompilerEnvirons();
        env.setLanguageVersion(Context.VERSION_ES6);
        return new Parser(env).parse("function __script__(){" + (script == null ? "" : script) + "\n}", "script", 1);
    }

    /**
     * Throws an IscBizException with the parser's message and line when the script's syntax is wrong.
     */
    public static void compile(String script) {
        try {
            parse(script);
        } catch (EvaluatorException e) {
            throw new IscBizException(e.details() + " (line " + e.lineNumber() + ")", e);
        }
    }

    /**
     * JSON text to maps (keeping key order) and lists.
     */
    public static Object parseJson(String json) {
        return JSON.parse(json, Feature.OrderedField);
    }
}
