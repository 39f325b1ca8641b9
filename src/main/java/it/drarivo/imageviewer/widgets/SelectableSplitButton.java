/*
 * JIDE split button whose button half acts as a toggle. Its model keeps a separate button-selected
 * bit in stateMask, flips it when a press is released while armed, and then fires the action. The
 * selected state is kept in step with an attached Action's SELECTED_KEY in both directions. Action
 * property changes set the model, and item events from the model write back to the action only
 * when the two differ. An accessible context reports the component as a toggle button and fires
 * CHECKED state changes on item events.
 */
package it.drarivo.imageviewer.widgets;

import com.jidesoft.swing.DefaultSplitButtonModel;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.SplitButtonModel;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;

public class SelectableSplitButton extends JideSplitButton implements ItemListener, Accessible {

    public SelectableSplitButton() {
        // Starts with no text, no icon and not selected.
        this(null, null, false);
    }

    /**
     * The action is set after the model exists, so configurePropertiesFromAction can apply the
     * action's selected state to it.
     */
    public SelectableSplitButton(Action a) {
        this();
        setAction(a);
    }

    public SelectableSplitButton(String text, Icon icon, boolean selected) {
        // The custom model must be installed first, because the next call casts the model to set
        // the initial selection.
        setModel(new SelectableSplitButtonModel());

        ((SplitButtonModel)model).setButtonSelected(selected);

        init(text, icon);
        // The button listens to its own item events so it can copy selection back to the action.
        addItemListener(this);
    }


    @Override
    protected void configurePropertiesFromAction(Action a) {
        super.configurePropertiesFromAction(a);
        // A null action, or a missing or non-true SELECTED_KEY, counts as not selected.
        boolean selected = false;
        if (a != null)
            selected = Boolean.TRUE.equals(a.getValue(Action.SELECTED_KEY));
        if (selected != isButtonSelected()) {
            // change model's selection value and its ActionListeners,
            // but no propagation wrt to the action
            setButtonSelected(selected);
            // make sure we respect button group exclusivity
            if (!selected && isButtonSelected()) {
                if (getModel() instanceof DefaultButtonModel) {
                    ButtonGroup group = ((DefaultButtonModel) getModel()).getGroup();
                    if (group != null) {
                        group.clearSelection();
                    }
                }
            }
        }
    }


    @Override
    protected void actionPropertyChanged(Action action, String propertyName) {
        super.actionPropertyChanged(action, propertyName);
        // Only SELECTED_KEY changes reach the model here. The action must hold a non-null Boolean,
        // since the value is unboxed.
        if (Action.SELECTED_KEY.equals(propertyName)) {
            ((SelectableSplitButtonModel)getModel()).setButtonSelected((Boolean) action.
                    getValue(propertyName));
        }
    }


    /**
     * Subclasses may return false to stop item events from writing the selection to the action.
     */
    protected boolean shouldUpdateSelectedStateFromAction() {
        return true;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        syncActionSelection();
    }

    private void syncActionSelection() {
        if (shouldUpdateSelectedStateFromAction()) {
            Action action = getAction();
            // Actions that never set SELECTED_KEY are left alone. Comparing first avoids a
            // needless property change, and when one does fire, the model already matches, so
            // setButtonSelected returns early.
            if (action != null && action.getValue(Action.SELECTED_KEY) != null) {
                boolean buttonSelected = isButtonSelected();
                boolean actionSelected = Boolean.TRUE.equals(action.getValue(Action.SELECTED_KEY));
                if (actionSelected != buttonSelected) {
                    action.putValue(Action.SELECTED_KEY, buttonSelected);
                }
            }
        }
    }

    // Region: AccessibleContext support
    @Override
    public AccessibleContext getAccessibleContext() {
        // Created on first request and reused afterwards.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleToggleButton();
        }
        return accessibleContext;
    }

    protected class AccessibleToggleButton extends AbstractButton.AccessibleAbstractButton
            implements ItemListener
    {
        public AccessibleToggleButton() {
            super();
            // Registers itself so that each selection change fires an accessible state change.
            SelectableSplitButton.this.addItemListener(this);
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            SelectableSplitButton b = (SelectableSplitButton) e.getSource();
            if (SelectableSplitButton.this.accessibleContext != null) {
                if (b.isSelected()) {
                    SelectableSplitButton.this.accessibleContext.firePropertyChange(
                            AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
                            null, AccessibleState.CHECKED);
                } else {
                    SelectableSplitButton.this.accessibleContext.firePropertyChange(
                            AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
                            AccessibleState.CHECKED, null);
                }
            }
        }

        @Override
        public AccessibleRole getAccessibleRole() {
            return AccessibleRole.TOGGLE_BUTTON;
        }
    }


    /**
     * Keeps the toggle state in bit 0x40 of stateMask, which is read and written only through
     * isButtonSelected and setButtonSelected.
     */
    public static class SelectableSplitButtonModel extends DefaultSplitButtonModel {

        public boolean isButtonSelected() {
            return (stateMask & 0x00000040) != 0;
        }


        public void setButtonSelected(boolean b) {
            // With a ButtonGroup, the group decides the result and b is replaced by what the group
            // reports. A deselect request the group ignores therefore leaves the model selected.
            ButtonGroup group = getGroup();
            if (group != null) {
                // use the buttongroup policy to determine selection
                group.setSelected(this, b);
                b = group.isSelected(this);
            }
            // Returns before firing anything when the state is unchanged, so repeated calls
            // produce no events.
            if (isButtonSelected() == b) { return; }

            if (b) {
                stateMask |= 0x00000040;
            }
            else {
                stateMask &= ~0x00000040;
            }
            // Change listeners run first, then item listeners receive SELECTED or DESELECTED. The
            // item listeners drive the action sync and the accessibility events.
            fireStateChanged();
            fireItemStateChanged(new ItemEvent(this,
                    ItemEvent.ITEM_STATE_CHANGED,
                    this,
                    isButtonSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));

        }


        @Override
        public void setPressed(boolean b) {
            // Requests on a disabled model, or for the value already held, are ignored.
            if ((isPressed() == b) || !isEnabled()) {
                return;
            }

            // Releasing while armed, with the pointer still over the button, toggles the selection
            // before the press bit clears. Listeners therefore see the new selection by the time
            // the action fires.
            if (!b && isArmed()) {
                setButtonSelected(!isButtonSelected());
            }

            if (b) {
                stateMask |= PRESSED;
            }
            else {
                stateMask &= ~PRESSED;
            }

            fireStateChanged();

            // The action fires only on a release while armed. It carries the modifiers of the
            // current input or action event, or 0 when there is none.
            if(!isPressed() && isArmed()) {
                int modifiers = 0;
                AWTEvent currentEvent = EventQueue.getCurrentEvent();
                if (currentEvent instanceof InputEvent) {
                    modifiers = ((InputEvent)currentEvent).getModifiers();
                } else if (currentEvent instanceof ActionEvent) {
                    modifiers = ((ActionEvent)currentEvent).getModifiers();
                }

                fireActionPerformed(
                        new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                getActionCommand(),
                                EventQueue.getMostRecentEventTime(),
                                modifiers));
            }
        }
    }
}
