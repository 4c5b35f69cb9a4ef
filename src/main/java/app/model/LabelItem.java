package app.model;

/**
 * One label row: a name and its content.
 */
public class LabelItem {
    private final String name;
    private final String content;

    public LabelItem(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
