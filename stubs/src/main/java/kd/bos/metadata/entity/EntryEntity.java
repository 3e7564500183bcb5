// Stand-in for the host platform: an entry (child rows) of entity metadata; its fields name it as parent.
package kd.bos.metadata.entity;

public class EntryEntity extends EntityItem<Object> {
}
