package app.model;

/**
 * One lamp of a status list: its title and state (-1 unknown, 0 off, 1 on).
 */
public class LampItem {
    private String title;
    private int status;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
