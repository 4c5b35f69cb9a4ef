package app.model;

/**
 * One step of a check list: its name and result (-1 not run, 0 failed, 1 passed).
 */
public class ResultItem {
    private String name;
    private int state;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
