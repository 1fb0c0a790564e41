// Stand-in for the platform: the main table of an entity.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
