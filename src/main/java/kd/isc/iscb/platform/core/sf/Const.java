package kd.isc.iscb.platform.core.sf;

/**
 * Names of the service flow and of its imported resources (entry "resources": alias, res_type =
 * entity of the resource, res_id = its id). Steps call an imported resource by its alias.
 */
public interface Const {
    String SERVICE_FLOW = "isc_service_flow";
    String RESOURCES = "resources";
    String ALIAS = "alias";
    String RES_TYPE = "res_type";
    String RES_ID = "res_id";
}
