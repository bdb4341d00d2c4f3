/**
 * Empty default handlers for visibility, key press and release, painting, frame steps and
 * resizing.
 */
public class EventAdapter {

    public void onHidden() {
    }

    public void onShown() {
    }

    public void onPress(int key) {
    }

    public void onRelease(int key) {
    }

    public void onPaint() {
    }

    public void runFrame() {
    }

    public void onSizeChanged(int width, int height) {
    }
}
