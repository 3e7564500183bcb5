package kd.isc.iscb.util.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.encoding.PseudoBase64;

class ScriptTest {

    @Test
    void compileReportsTheSyntaxErrorWithItsLineAndAcceptsAValidScript() {
        IscBizException e = assertThrows(IscBizException.class, () -> Script.compile("var a = 1;\nvar b = ;"));
        assertTrue(e.getMessage().contains("line 2"), e.getMessage());
        Script.compile("var t = 0;\nfor (var i = 0; i < 3; i++) { t += i; }\nreturn t;");
    }

    @Test
    void pseudoBase64RoundTrips() {
        String script = "return {\"名称\": $src.name + '?>>'};\n";
        String encoded = PseudoBase64.encode(script);
        assertTrue(encoded.matches("[A-Za-z0-9_-]+"), encoded);
        assertEquals(script, PseudoBase64.decode(encoded));
    }
}
