package co.galveren.e2care_foodexchange;

/**
 * Told when the soft keyboard of an EditTextBackEvent is closed with the Back key.
 */
public interface EditTextImeBackListener {
    void onImeBack(EditTextBackEvent ctrl, String text);
}
