/*
 * Recovers an HttpItem from a script without running it. The script is parsed into a Rhino syntax
 * tree, and one visitor pass records simple variable initializers and plain assignments by name
 * until the first http.request call is reached. The call's arguments are then evaluated
 * statically: resolve follows variable names through that table, and text folds string literals,
 * number literals and + chains into text. The shape it accepts is the shape IscHttpFuncGenerator
 * writes.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class Util {

	/**
	 * Reads the request made by an integration script: the first http.request(method, url, header,
	 * body) call, whose arguments are literals, variables assigned from literals, or string
	 * concatenations of them.
	 */
	public static HttpItem generateHttpItemFromIscScript(String script) {
		AstRoot root;
		try {
			root = Script.parse(script);
		} catch (RhinoException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("脚本语法错误：%s", "Util_0",
					"isc-iscb-platform-core"), e.getMessage()), e);
		}
		// Keyed by variable name, this holds the last value expression reached before the call in
		// visit order, whatever branch or function it sits in.
		final Map<String, AstNode> vars = new HashMap<>();
		// A one-element array lets the anonymous visitor store the call it finds.
		final FunctionCall[] call = new FunctionCall[1];
		root.visit(new NodeVisitor() {
			@Override
			public boolean visit(AstNode node) {
				// Once the call is found, every later node and its children are skipped, so
				// assignments after the call do not change vars.
				if (call[0] != null) {
					return false;
				}
				if (node instanceof VariableInitializer && ((VariableInitializer) node).getTarget() instanceof Name) {
					VariableInitializer v = (VariableInitializer) node;
					vars.put(((Name) v.getTarget()).getIdentifier(), v.getInitializer());
				} else if (node instanceof Assignment && node.getType() == Token.ASSIGN
						&& ((Assignment) node).getLeft() instanceof Name) {
					vars.put(((Name) ((Assignment) node).getLeft()).getIdentifier(), ((Assignment) node).getRight());
				} else if (node instanceof FunctionCall
						&& IscHttpFuncGenerator.FUNC.equals(((FunctionCall) node).getTarget().toSource())) {
					call[0] = (FunctionCall) node;
					return false;
				}
				return true;
			}
		});
		if (call[0] == null || call[0].getArguments().size() < 2) {
			throw new IscBizException(String.format(ResManager.loadKDString("脚本中没有找到HTTP请求调用：%s(method, url, header, body)",
					"Util_1", "isc-iscb-platform-core"), IscHttpFuncGenerator.FUNC));
		}
		List<AstNode> args = call[0].getArguments();
		String method = text(args.get(0), vars);
		String url = text(args.get(1), vars);
		if (method == null || url == null) {
			throw new IscBizException(ResManager.loadKDString("HTTP请求的method和url不能为空", "Util_2",
					"isc-iscb-platform-core"));
		}
		Map<String, String> headers = new LinkedHashMap<>();
		// The header is resolved to a node rather than text, because it has to be an object
		// literal.
		AstNode header = args.size() > 2 ? resolve(args.get(2), vars) : null;
		if (header instanceof ObjectLiteral) {
			for (ObjectProperty p : ((ObjectLiteral) header).getElements()) {
				AstNode key = p.getLeft();
				// A key may be a bare identifier (Accept) or anything text reads, such as a string
				// literal ("Content-Type").
				String name = key instanceof Name ? ((Name) key).getIdentifier() : text(key, vars);
				headers.put(name, text(p.getRight(), vars));
			}
		} else if (header != null && text(header, vars) != null) {
			throw unsupported(header);
		}
		String body = args.size() > 3 ? text(args.get(3), vars) : null;
		return new HttpItem(method.toUpperCase(), url, headers, body);
	}

	/**
	 * Parentheses are stripped and names are followed through vars, so var a = b; var b = "x"
	 * resolves a to the literal "x". The name undefined resolves to null.
	 */
	private static AstNode resolve(AstNode node, Map<String, AstNode> vars) {
		// A variable is followed to the value last assigned before the call; a loop of
		// variables stops after a few steps.
		for (int depth = 0; ; depth++) {
			while (node instanceof ParenthesizedExpression) {
				node = ((ParenthesizedExpression) node).getExpression();
			}
			if (!(node instanceof Name) || "undefined".equals(((Name) node).getIdentifier())) {
				return node instanceof Name ? null : node;
			}
			String id = ((Name) node).getIdentifier();
			// A name never assigned before the call, such as input, fails; so does a chain longer
			// than 20 steps, as in a = b; b = a.
			if (!vars.containsKey(id) || depth > 20) {
				throw new IscBizException(String.format(ResManager.loadKDString("脚本变量%s未赋值", "Util_3",
						"isc-iscb-platform-core"), id));
			}
			node = vars.get(id);
		}
	}

	private static String text(AstNode node, Map<String, AstNode> vars) {
		node = resolve(node, vars);
		if (node == null || node instanceof KeywordLiteral && node.getType() == Token.NULL) {
			return null;
		}
		if (node instanceof StringLiteral) {
			return ((StringLiteral) node).getValue();
		}
		if (node instanceof NumberLiteral) {
			return ((NumberLiteral) node).getValue();
		}
		if (node instanceof InfixExpression && node.getType() == Token.ADD) {
			InfixExpression e = (InfixExpression) node;
			return text(e.getLeft(), vars) + text(e.getRight(), vars);
		}
		throw unsupported(node);
	}

	private static IscBizException unsupported(AstNode node) {
		return new IscBizException(String.format(ResManager.loadKDString("第%1$s行的表达式无法转换：%2$s", "Util_4",
				"isc-iscb-platform-core"), node.getLineno(), node.toSource()));
	}
}
