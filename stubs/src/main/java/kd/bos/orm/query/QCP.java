// Stand-in for the host platform: the compare operators of a query filter.
package kd.bos.orm.query;

public interface QCP {
    String equals = "=";
    String in = "in";
}
