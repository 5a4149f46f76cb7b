/*
 * One fan preference entry with its metadata and type; equality and hashing use id, metaData, type
 * and typeId, leaving sortGlobal out.
 */
package com.solrotix.fan.data;

public class FanPreferences {

    public String id;
    public FanMetaData metaData;
    public FanType type;
    public int typeId;
    public String sortGlobal;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FanPreferences that = (FanPreferences) o;

        // FanMetaData and FanType don't override equals, so metaData and type match only when both
        // preferences hold the same instances.
        if (typeId != that.typeId) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (metaData != null ? !metaData.equals(that.metaData) : that.metaData != null)
            return false;
        return !(type != null ? !type.equals(that.type) : that.type != null);
    }

    @Override
    public int hashCode() {
        // Combines the four fields with multiplier 31; for example, all references null and typeId
        // 3 give 3.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + typeId;
        return result;
    }

    @Override
    public String toString() {
        return "FanPreferences{" +
                "id='" + id + '\'' +
                ", metaData=" + metaData +
                ", type=" + type +
                ", typeId=" + typeId +
                '}';
    }
}
