// Stand-in for the host platform: the compare operators of a query filter.
package kd.bos.orm.query;

public interface QCP {
    String equals = "=";
    String not_equals = "!=";
    String large_than = ">";
    String large_equals = ">=";
    String less_than = "<";
    String less_equals = "<=";
    String in = "in";
    String not_in = "not in";
    String like = "like";
    String not_like = "not like";
    String match = "match";
    String is_null = "is null";
    String is_notnull = "is not null";
}
