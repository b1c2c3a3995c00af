/*
 * Identity rests on code alone: equals and hashCode both read only code, so name and flag never
 * affect set or map lookups.
 */
package cn.calnovo.karaoke.box.model.net;

/**
 * A function the server forbids on this device. Two beans are equal when their codes are.
 */
public class ForbiddenBean {
    private String code;
    private String name;
    private String flag;

    public ForbiddenBean() {
    }

    public ForbiddenBean(String code, String name, String flag) {
        this.code = code;
        this.name = name;
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rather than a class check, so a subclass instance compares equal to a base
        // bean with the same code.
        if (!(o instanceof ForbiddenBean)) return false;
        ForbiddenBean other = (ForbiddenBean) o;
        // Null-safe: two beans with null codes are equal, and beans with code "a" match even when
        // their names differ.
        return code == null ? other.code == null : code.equals(other.code);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null code hashes to 0 and any other code to its String hash, so
        // equal beans always share a bucket.
        return code == null ? 0 : code.hashCode();
    }
}
