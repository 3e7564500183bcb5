// Stand-in for the host platform: kinds of stored metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
