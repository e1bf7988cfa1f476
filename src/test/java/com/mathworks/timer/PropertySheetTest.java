/*
 * Checks the editors the host's property sheet would build for TimerTask, and the timer's own
 * window, driving them as a sheet or a user would. editor() follows the sheet's sequence: it
 * creates the editor from the descriptor, hands over attached data, then loads the task's value.
 * show() also waits on the host thread, where the callback editor fills its field. The callback
 * functions and the calls list come from TimerTaskTest, whose static initializer runs on the first
 * use of its statics here.
 */
package com.mathworks.timer;

import static com.mathworks.jmi.types.MLArrayRef.cell;
import static com.mathworks.jmi.types.MLArrayRef.chars;
import static com.mathworks.jmi.types.MLArrayRef.doubles;
import static com.mathworks.jmi.types.MLArrayRef.handle;
import static com.mathworks.timer.TimerTaskTest.calls;
import static com.mathworks.timer.TimerTaskTest.descriptor;
import static com.mathworks.timer.TimerTaskTest.drain;
import static com.mathworks.timer.TimerTaskTest.finish;
import static com.mathworks.timer.TimerTaskTest.get;
import static com.mathworks.timer.TimerTaskTest.set;
import static com.mathworks.timer.TimerTaskTest.timer;
import static com.mathworks.timer.TimerTaskTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mathworks.beans.editors.EnhancedPropertyEditor;
import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.mwt.MWTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;

import org.junit.jupiter.api.Test;

/**
 * The host's property sheet and the timer's window, with the test doing the sheet's or the user's
 * part: editors come from the descriptors, and changes go back through the write methods.
 */
class PropertySheetTest {
    /** The descriptor's editor, given its attached data and the task's value, as the sheet does. */
    static PropertyEditor editor(PropertyDescriptor descriptor, TimerTask task) throws Exception {
        // createPropertyEditor passes the task to an editor constructor that takes an Object, or
        // else uses the no-argument one. It gives null when the descriptor names no editor class,
        // and the lines below would then fail.
        PropertyEditor editor = descriptor.createPropertyEditor(task);
        // This is how the enum editor gets its EnumPair array, stored under EnumTags. Without it
        // the editor has no tags and shows the raw number.
        if (editor instanceof EnhancedPropertyEditor && ((EnhancedPropertyEditor) editor).hasAttachedData()) {
            ((EnhancedPropertyEditor) editor).setData(descriptor.getValue(((EnhancedPropertyEditor) editor).getDataKey()));
        }
        editor.setValue(descriptor.getReadMethod().invoke(task));
        return editor;
    }

    /**
     * Depth-first search that returns the first MWTextField found, or null if there is none. Only
     * the root is cast to Container without a check.
     */
    static MWTextField textField(Component component) {
        if (component instanceof MWTextField) {
            return (MWTextField) component;
        }
        MWTextField found = null;
        for (Component child : ((Container) component).getComponents()) {
            if (found == null && child instanceof Container) {
                found = textField(child);
            }
        }
        return found;
    }

    /** Shows the editor of the task's TimerFcn and returns its text field once it is filled. */
    static MWTextField show(TimerTask task, MLArrayRef value) throws Throwable {
        set(task, "TimerFcn", value);
        MWTextField field = textField(editor(descriptor("TimerFcn"), task).getCustomEditor());
        // The field is filled on the host thread, so its text is read only after drain().
        drain();
        return field;
    }

    @Test
    void callbackEditorShowsAndAppliesCallbacks() throws Throwable {
        TimerTask task = new TimerTask();
        // The shown text follows the value's kind: a char array bare, a cell in braces with its
        // chars quoted, an empty double as [], and a handle with @.
        assertEquals("", show(task, chars("")).getText());
        assertEquals("tick", show(task, chars("tick")).getText());
        assertEquals("{'myfun',1,2}", show(task, cell(chars("myfun"), doubles(1), doubles(2))).getText());
        assertEquals("{'myfun',[]}", show(task, cell(chars("myfun"), doubles())).getText());
        assertEquals("@myfun", show(task, handle("myfun")).getText());

        PropertyDescriptor timerFcn = descriptor("TimerFcn");
        // Each row holds the text typed, the expected type code and the expected text. Code 4 is a
        // char array, 1 a cell and 16 a handle, as timercb switches on them. Plain text such as
        // plot(1:10) stays a char array and is shown quoted.
        String[][] typed = {{"plot(1:10)", "4", "'plot(1:10)'"}, {"{'myfun', 1, 2}", "1", "{'myfun',1,2}"},
                {"@myfun", "16", "@myfun"}};
        for (String[] entry : typed) {
            CallbackEditor editor = (CallbackEditor) editor(timerFcn, task);
            MWTextField field = textField(editor.getCustomEditor());
            drain();
            field.setText(entry[0]);
            // The key event marks the field as edited. The text itself comes from setText, so the
            // 'x' is never inserted.
            for (KeyListener listener : field.getKeyListeners()) {
                listener.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
            }
            editor.apply();
            drain();
            // apply() updates only the editor's value, so the test writes it back to the task as
            // the sheet does.
            timerFcn.getWriteMethod().invoke(task, editor.getValue());
            assertEquals(Integer.parseInt(entry[1]), task.getTimerFcn().getType(), entry[0]);
            assertEquals(entry[2], task.getTimerFcn().toString());
        }

        CallbackEditor editor = (CallbackEditor) editor(timerFcn, task);
        MLArrayRef shown = (MLArrayRef) editor.getValue();
        // Without a key event the edit is not taken: apply() keeps the very same value object.
        textField(editor.getCustomEditor()).setText("'other'");
        editor.apply();
        drain();
        assertSame(shown, editor.getValue());

        assertNotNull(editor.getIcon());
        // The icon is one object, returned again on each call.
        assertSame(editor.getIcon(), editor.getIcon());
    }

    @Test
    void enumEditorShowsAndSetsEnumeratedProperties() throws Throwable {
        // ExecutionMode 0 is singleShot. The four tags map to 0 through 3 in the order asserted
        // below, so fixedRate sets 3.
        TimerTask task = timer("TimerFcn", chars("tick"), "ExecutionMode", 0, "Period", 0.01);
        PropertyDescriptor mode = descriptor("ExecutionMode");
        PropertyEditor editor = editor(mode, task);
        assertEquals("singleShot", editor.getAsText());
        assertArrayEquals(new String[] {"singleShot", "fixedSpacing", "fixedDelay", "fixedRate"}, editor.getTags());
        editor.setAsText("fixedRate");
        assertEquals(3, editor.getValue());
        mode.getWriteMethod().invoke(task, editor.getValue());
        assertEquals(3, task.getMode());
        // A name that is not one of the tags is refused rather than read as a number.
        assertThrows(IllegalArgumentException.class, () -> editor.setAsText("fastest"));

        // Running's editor shows the int 0 or 1 as off or on. The task reads 1 as soon as start()
        // returns.
        assertEquals("off", editor(descriptor("Running"), task).getAsText());
        task.start();
        assertEquals("on", editor(descriptor("Running"), task).getAsText());
        task.stop();
    }

    @Test
    void timerWindowFollowsTheTaskAndItsButtonsDriveIt() throws Throwable {
        TimerTask task = timer("Name", "windowed", "Period", 0.5, "ExecutionMode", 3, "TimerFcn", chars("tick"));
        TimerGui gui = task.gui;
        assertEquals("windowed", gui.getTitle());
        assertEquals("0.5", gui.periodField.getText());

        gui.periodField.setText("0.01");
        // postActionEvent calls the window's listener at once, as Enter would, so Period reads
        // back as 0.01 seconds on the next line.
        gui.periodField.postActionEvent();
        assertEquals(0.01, get(task, "Period"));
        gui.periodField.setText("soon");
        gui.periodField.postActionEvent();
        assertEquals("'soon' is not a number.", gui.message.getText());

        // calls is shared with TimerTaskTest, whose @BeforeEach does not run here, so it is
        // cleared by hand. Two recorded ticks show that the click started the timer.
        calls.clear();
        gui.startButton.doClick();
        waitFor(() -> calls.size() >= 2);
        gui.stopButton.doClick();
        finish(task);
        assertEquals(0, get(task, "Running"));

        // A task with no TimerFcn refuses Start, and its window shows the message and stays
        // stopped.
        TimerTask idle = new TimerTask();
        idle.gui.startButton.doClick();
        assertEquals("Cannot start timer without specifying a TimerFcn callback", idle.gui.message.getText());
        assertEquals(0, get(idle, "Running"));
    }
}
