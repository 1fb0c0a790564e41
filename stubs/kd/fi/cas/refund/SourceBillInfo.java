// Stand-in for the cashier application: the source bill of a refunded entry.
package kd.fi.cas.refund;

import java.util.ArrayList;
import java.util.List;

public class SourceBillInfo {
    private String sourceEntity;
    private Long sourcePk;
    private List<Long> sourceEntryPks = new ArrayList<>();

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Long getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(Long sourcePk) {
        this.sourcePk = sourcePk;
    }

    public List<Long> getSourceEntryPks() {
        return sourceEntryPks;
    }

    public void setSourceEntryPks(List<Long> sourceEntryPks) {
        this.sourceEntryPks = sourceEntryPks;
    }
}
