package com.bosch.measuringmaster.utils;

import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Records undoable changes of the models as groups of entries.
 * <p>
 * A model registers an entry holding the inverse of each change it makes. Entries registered
 * between beginUndoGrouping and endUndoGrouping form one group, which undo reverts as a whole,
 * latest entry first; an entry registered outside any group forms a group of its own. While undo
 * runs the entries, the entries they register in turn are collected as the redo group, and the
 * other way round. A new group clears the redo stack.
 * <p>
 * Groups nest: a group closed inside another one becomes part of the outer group. Undo acts on
 * the last closed group: called while a group is open, it reverts the last group closed inside
 * the innermost open group and drops it from there; if there is none and only the outermost
 * group is open, that group is closed and undone.
 */
public class UndoManager {

    /**
     * One undoable step: execute() applies the inverse of the recorded change.
     */
    public interface IUndoEntry {
        void execute();

        String getActionName();
    }

    /**
     * Told before an outermost group that holds entries closes, so a listener can still add
     * entries to it.
     */
    public interface UndoManagerWillCloseUndoGroupNotification {
        void undoManagerWillCloseUndoGroupNotification();
    }

    /**
     * Told after an outermost group has closed.
     */
    public interface UndoManagerDidCloseUndoGroupNotification {
        void didChangeUndoStack();
    }

    /**
     * Told when the undo or redo stack has changed: a group added, undone, redone or cleared.
     */
    public interface UndoManagerUndoStackChangedNotification {
        void undoStackChangedNotification();
    }

    /**
     * A group: entries and closed inner groups in the order they were registered.
     */
    private static class UndoGroup implements IUndoEntry {
        private final List<IUndoEntry> items = new ArrayList<>();
        private String actionName;

        @Override
        public void execute() {
            // Runs the latest entry first, so each inverse meets the state its own change left
            // behind.
            for (int i = items.size() - 1; i >= 0; i--) {
                items.get(i).execute();
            }
        }

        @Override
        public String getActionName() {
            if (actionName != null) {
                return actionName;
            }
            // Without an explicit name the group takes the name of its latest item; for a nested
            // group this repeats inside that group.
            return items.isEmpty() ? "" : items.get(items.size() - 1).getActionName();
        }

        boolean isEmpty() {
            return items.isEmpty();
        }
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_UNDOING = 1;
    private static final int STATE_REDOING = 2;

    private final List<UndoGroup> undoStack = new ArrayList<>();
    private final List<UndoGroup> redoStack = new ArrayList<>();
    /** Open groups, outermost first. */
    private final List<UndoGroup> openGroups = new ArrayList<>();

    private final List<UndoManagerWillCloseUndoGroupNotification> willCloseListeners = new ArrayList<>();
    private final List<UndoManagerDidCloseUndoGroupNotification> didCloseListeners = new ArrayList<>();
    private final List<UndoManagerUndoStackChangedNotification> stackChangedListeners = new ArrayList<>();

    private int disableCount = 0;
    private int state = STATE_NORMAL;

    public void beginUndoGrouping() {
        openGroups.add(new UndoGroup());
    }

    public void endUndoGrouping() {
        if (openGroups.isEmpty()) {
            return;
        }
        // An inner group only joins its parent; only the outermost group reaches the undo stack
        // and the listeners.
        if (openGroups.size() > 1) {
            closeInnerGroup();
            return;
        }
        if (state != STATE_NORMAL) {
            // The group that collects the entries of undo or redo is closed by undo or redo.
            return;
        }
        if (!openGroups.get(0).isEmpty()) {
            // An empty group is dropped, so nothing is told that it will close.
            for (UndoManagerWillCloseUndoGroupNotification listener : new ArrayList<>(willCloseListeners)) {
                listener.undoManagerWillCloseUndoGroupNotification();
            }
            // A listener may have opened groups of its own without closing them.
            while (openGroups.size() > 1) {
                closeInnerGroup();
            }
        }
        // Removed before the did-close listeners run, so they see no open group.
        final UndoGroup group = openGroups.remove(0);
        if (!group.isEmpty()) {
            undoStack.add(group);
            // A new step makes the recorded redo steps obsolete.
            redoStack.clear();
            postUndoStackChanged();
        }
        // The loop runs over a copy, so a listener may add or remove listeners while being told;
        // did-close listeners hear of every outermost close, even of an empty group.
        for (UndoManagerDidCloseUndoGroupNotification listener : new ArrayList<>(didCloseListeners)) {
            listener.didChangeUndoStack();
        }
    }

    private void closeInnerGroup() {
        final UndoGroup group = openGroups.remove(openGroups.size() - 1);
        if (!group.isEmpty()) {
            // An empty inner group is dropped rather than kept as a step that does nothing.
            openGroups.get(openGroups.size() - 1).items.add(group);
        }
    }

    public void setActionName(String actionName) {
        if (!openGroups.isEmpty()) {
            // The name goes to the outermost open group, since only that group reaches the undo
            // stack; with no group open, the latest undo step is renamed.
            openGroups.get(0).actionName = actionName;
        } else if (!undoStack.isEmpty()) {
            undoStack.get(undoStack.size() - 1).actionName = actionName;
        }
    }

    public void disableUndoRegistration() {
        // A counter, so nested disable and enable pairs re-enable only at the last enable.
        disableCount++;
    }

    public void enableUndoRegistration() {
        // Extra enables are ignored, so the count never drops below 0.
        if (disableCount > 0) {
            disableCount--;
        }
    }

    public boolean isUndoRegistrationEnabled() {
        return disableCount == 0;
    }

    public void registerUndoWithTarget(IUndoEntry entry) {
        registerEntry(entry);
    }

    public void prepareWithInvocationTarget(IUndoEntry entry) {
        registerEntry(entry);
    }

    /**
     * Told that the item under measuredIdentifier now holds newValue from newMeasurement in place
     * of oldValue from oldMeasurement. The models register the entry that puts both back
     * themselves (prepareWithInvocationTarget) just before, so nothing more is recorded here: a
     * second entry would only add an undo step that changes nothing.
     */
    public void undoMeasurementValue(DistanceMeasurement newMeasurement, DistanceMeasurement oldMeasurement,
                                     double newValue, double oldValue, String measuredIdentifier) {
    }

    private void registerEntry(IUndoEntry entry) {
        // While registration is disabled, entries are dropped, not deferred.
        if (entry == null || !isUndoRegistrationEnabled()) {
            return;
        }
        if (openGroups.isEmpty()) {
            // Outside a group (and outside undo and redo) the entry is a step of its own.
            beginUndoGrouping();
            openGroups.get(0).items.add(entry);
            // Closing runs the close listeners and clears the redo stack, as for any group.
            endUndoGrouping();
        } else {
            // During undo and redo the collecting group is open, so the inverse entries land in
            // it.
            openGroups.get(openGroups.size() - 1).items.add(entry);
        }
    }

    public boolean canUndo() {
        if (!undoStack.isEmpty()) {
            return true;
        }
        // An outermost open group that holds entries can be undone too: undo closes it first.
        return state == STATE_NORMAL && openGroups.size() == 1 && !openGroups.get(0).isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        if (state != STATE_NORMAL) {
            return;
        }
        if (!openGroups.isEmpty()) {
            // Inside nested groups undo takes back only the last closed inner group; if there is
            // none, it does nothing until the inner groups close.
            if (undoInnerGroup() || openGroups.size() > 1) {
                return;
            }
            // If the closed group was empty, it never reaches the stack, and the previous step is
            // undone instead.
            endUndoGrouping();
        }
        if (undoStack.isEmpty()) {
            return;
        }
        final UndoGroup group = undoStack.remove(undoStack.size() - 1);
        final UndoGroup redoGroup = runCollecting(group, STATE_UNDOING);
        // A step whose entries registered nothing leaves no redo step.
        if (!redoGroup.isEmpty()) {
            redoStack.add(redoGroup);
        }
        postUndoStackChanged();
    }

    public void redo() {
        // Redo is refused while any group is open.
        if (state != STATE_NORMAL || !openGroups.isEmpty() || redoStack.isEmpty()) {
            return;
        }
        final UndoGroup group = redoStack.remove(redoStack.size() - 1);
        final UndoGroup undoGroup = runCollecting(group, STATE_REDOING);
        if (!undoGroup.isEmpty()) {
            undoStack.add(undoGroup);
        }
        postUndoStackChanged();
    }

    /**
     * Runs the group's entries and returns the group of the entries they registered meanwhile.
     */
    private UndoGroup runCollecting(UndoGroup group, int runState) {
        final UndoGroup collected = new UndoGroup();
        // The inverse step keeps the name of the step it reverses.
        collected.actionName = group.actionName;
        openGroups.add(collected);
        // Blocks nested undo and redo, and keeps endUndoGrouping from closing the collecting group
        // while entries run.
        state = runState;
        try {
            group.execute();
        } finally {
            // Reset even when an entry throws, so the manager is never left undoing or redoing;
            // groups the entries opened are folded into the collected group.
            state = STATE_NORMAL;
            while (openGroups.size() > 1) {
                closeInnerGroup();
            }
            openGroups.clear();
        }
        return collected;
    }

    /**
     * Reverts the last group closed inside the innermost open group and removes it from there,
     * so the open group goes on as if that part had never been done.
     */
    private boolean undoInnerGroup() {
        final UndoGroup parent = openGroups.get(openGroups.size() - 1);
        for (int i = parent.items.size() - 1; i >= 0; i--) {
            if (parent.items.get(i) instanceof UndoGroup) {
                final UndoGroup group = (UndoGroup) parent.items.remove(i);
                final int depth = openGroups.size();
                // Registration is off, so the reverting entries leave nothing in the open group.
                disableUndoRegistration();
                try {
                    group.execute();
                } finally {
                    enableUndoRegistration();
                    while (openGroups.size() > depth) {
                        // Groups opened by the entries are discarded, not merged.
                        openGroups.remove(openGroups.size() - 1);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void removeAllActions() {
        // Listeners are told only when a stack held something; open groups stay as they are.
        final boolean changed = !undoStack.isEmpty() || !redoStack.isEmpty();
        undoStack.clear();
        redoStack.clear();
        if (changed) {
            postUndoStackChanged();
        }
    }

    public void registerWillCloseUndoGroupNotification(UndoManagerWillCloseUndoGroupNotification listener) {
        // Null and duplicate listeners are ignored, so each listener is told once.
        if (listener != null && !willCloseListeners.contains(listener)) {
            willCloseListeners.add(listener);
        }
    }

    public void registerDidCloseUndoGroupNotification(UndoManagerDidCloseUndoGroupNotification listener) {
        if (listener != null && !didCloseListeners.contains(listener)) {
            didCloseListeners.add(listener);
        }
    }

    public void removeDidCloseUndoGroupNotification(UndoManagerDidCloseUndoGroupNotification listener) {
        didCloseListeners.remove(listener);
    }

    public void registerUndoStackChangedNotification(UndoManagerUndoStackChangedNotification listener) {
        if (listener != null && !stackChangedListeners.contains(listener)) {
            stackChangedListeners.add(listener);
        }
    }

    private void postUndoStackChanged() {
        for (UndoManagerUndoStackChangedNotification listener : new ArrayList<>(stackChangedListeners)) {
            listener.undoStackChangedNotification();
        }
    }
}
