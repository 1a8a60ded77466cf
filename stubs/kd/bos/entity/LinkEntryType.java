// Stand-in for the platform class kd.bos.entity.LinkEntryType: the type of a link (source tracking) entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
