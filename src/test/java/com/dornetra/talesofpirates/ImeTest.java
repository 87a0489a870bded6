/*
 * Tests how KopImeHelper turns IME input into engine text. Each new composing string is compared
 * with the previous one: code points after the common prefix are deleted with backspaces and the
 * rest is committed, so the engine field mirrors the composition. Two tests go through
 * SDLActivity's text box and read the result from the engine log; the other calls the core
 * functions with a recording sink. resetAllForTest clears the helper's static composing state
 * before each test.
 */
package com.dornetra.talesofpirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImeTest {
    /** Records what the helper sends: committed text as is, each backspace as "<". */
    private final List<String> sent = new ArrayList<>();
    /**
     * The sink replaces the native calls, so the core functions can be checked without the engine.
     */
    private final KopImeHelper.NativeSink sink = new KopImeHelper.NativeSink() {
        @Override public void commitText(String s, int pos) { sent.add(s); }
        @Override public void sendBackspace() { sent.add("<"); }
    };

    @Before
    public void setUp() throws Exception {
        Hosts.servers();
        KopImeHelper.resetAllForTest();
    }

    @Test
    public void composingAndCommitReachTheEngineTextFieldAndAMovedBoxRestarts() throws Exception {
        Robolectric.buildActivity(SDLActivity.class).setup();
        SDLActivity.showTextInput(10, 20, 300, 40);
        // Child 1 of the layout is the text box that showTextInput placed, at the requested y of
        // 20.
        SDLActivity.TextEdit edit = (SDLActivity.TextEdit) SDLActivity.mLayout.getChildAt(1);
        assertEquals(20, ((AbsoluteLayout.LayoutParams) edit.getLayoutParams()).y);
        EditorInfo info = new EditorInfo();
        InputConnection ic = edit.onCreateInputConnection(info);
        // The editor asks for input without suggestions.
        assertEquals(KopImeHelper.INPUT_TYPE_NO_SUGGEST, info.inputType);
        String before = Hosts.engineText();

        // ab to ac shares the prefix a, so one backspace and c are sent, and the engine shows ac.
        ic.setComposingText("ab", 1);
        assertEquals(before + "ab", Hosts.engineText());
        ic.setComposingText("ac", 1);
        assertEquals(before + "ac", Hosts.engineText());
        // Committing acd over the composing ac only adds d and ends the composition.
        ic.commitText("acd", 1);
        assertEquals(before + "acd", Hosts.engineText());

        ic.setComposingText("x", 1);
        // Moving the box restarts input, so the composing x stays as text and y is appended after
        // it: acd, x, y.
        SDLActivity.showTextInput(10, 80, 300, 40);
        // The box moved: the IME restarts, and "x" is not taken back by the next composing text.
        ic.setComposingText("y", 1);
        assertEquals(before + "acdxy", Hosts.engineText());
        SDLActivity.hideTextInput();
        // Hiding the box clears the synced composition.
        assertEquals("", KopImeHelper.getSyncedComposing());
    }

    @Test
    public void deletesAreCappedAndCountedInCodePoints() {
        // a😀b is three code points but four UTF-16 units; going to a keeps a and deletes 😀 and b,
        // two backspaces rather than three.
        KopImeHelper.applyComposingCore(sink, "a\uD83D\uDE00b", 1);
        KopImeHelper.applyComposingCore(sink, "a", 1);
        assertEquals(List.of("a\uD83D\uDE00b", "<", "<"), sent);

        sent.clear();
        // Asking to delete 100 sends only 64 backspaces and clears the composition.
        KopImeHelper.applyDeleteSurroundingCore(sink, 100);
        assertEquals(64, sent.size());
        assertEquals("", KopImeHelper.getSyncedComposing());
    }

    @Test
    public void onlyBackwardDeletesAndMarkedRegionsReachTheHelper() throws Exception {
        Robolectric.buildActivity(SDLActivity.class).setup();
        SDLActivity.showTextInput(0, 0, 100, 40);
        InputConnection ic = SDLActivity.mLayout.getChildAt(1).onCreateInputConnection(new EditorInfo());
        ic.commitText("hello", 1);
        // On hello, region 3 to 5 marks lo as the composition; the empty region 2 to 2 clears it.
        ic.setComposingRegion(3, 5);
        assertEquals("lo", KopImeHelper.getSyncedComposing());
        ic.setComposingRegion(2, 2);
        assertEquals("", KopImeHelper.getSyncedComposing());

        String text = Hosts.engineText();
        // A delete that also reaches after the cursor is ignored entirely, so the engine text is
        // unchanged.
        ic.deleteSurroundingText(1, 1);
        assertEquals(text, Hosts.engineText());
        // Two backward units remove the last two characters.
        assertTrue(ic.deleteSurroundingText(2, 0));
        assertEquals(text.substring(0, text.length() - 2), Hosts.engineText());

        // An emoji is two UTF-16 units before the cursor, and one backspace in the engine.
        text = Hosts.engineText();
        ic.commitText("\uD83D\uDE00", 1);
        // Deleting the emoji's two units sends one backspace, restoring the earlier text.
        ic.deleteSurroundingText(2, 0);
        assertEquals(text, Hosts.engineText());
    }
}
