/*
 * Getter and setter bean for one answer-sheet row, holding an id and a name as strings. Both stay
 * null until they are set.
 */
package ckxt.tomorrow.publiclibrary.entity;

/**
 * 答题卡的一行：题号和答案
 */
public class MyResourceMess {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
