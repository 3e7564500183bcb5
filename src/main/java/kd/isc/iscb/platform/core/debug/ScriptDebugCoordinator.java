package kd.isc.iscb.platform.core.debug;

/**
 * Coordinates script debugging. The script editors load their resources (iscb/script/isc/...)
 * through the class loader of this class, which is the one holding the script runtime.
 */
public final class ScriptDebugCoordinator {

    private ScriptDebugCoordinator() {
    }
}
