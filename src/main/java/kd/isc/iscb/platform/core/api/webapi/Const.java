package kd.isc.iscb.platform.core.api.webapi;

/**
 * Names of the WebAPI definition (entity isc_webapi) and its request entries.
 */
public interface Const {
	String ENTITY_WEBAPI = "isc_webapi";
	String WEB_REQ_BODY = "web_req_body";
	String WEB_REQ_HEADER = "web_req_header";
	String WEB_REQ_PARAM = "web_req_param";
	String TYPE_STRUCT = "STRUCT";
}
