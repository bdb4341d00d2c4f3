public class EventAdapter {

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPress(int keyCode) {
    }

    public void onRelease(int keyCode) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onPointer(int x, int y) {
    }
}
