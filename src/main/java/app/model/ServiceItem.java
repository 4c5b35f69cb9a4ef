package app.model;

/**
 * One entry of a service grid: the label shown for it.
 */
public class ServiceItem {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
