/*
 * Binds Ctrl+Z and Ctrl+Y on a text area to undo and redo through one UndoManager. That manager
 * holds only the edits passed to undoableEditHappened. The constructor does not add the handler to
 * the area's document, so it records nothing until it is registered as that document's
 * undoable-edit listener.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

/**
 * Keeps the edits of a text area, undone with Ctrl+Z and redone with Ctrl+Y.
 */
public class UndoHandler implements UndoableEditListener {
	private final UndoManager undoManager = new UndoManager();

	public UndoHandler(JTextArea area) {
		area.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "undo");
		area.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "redo");
		area.getActionMap().put("undo", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Without the canUndo check, pressing Ctrl+Z with an empty history would throw
				// CannotUndoException.
				if (undoManager.canUndo())
					undoManager.undo();
			}
		});
		area.getActionMap().put("redo", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (undoManager.canRedo())
					undoManager.redo();
			}
		});
	}

	public void undoableEditHappened(UndoableEditEvent e) {
		// After an undo, adding a new edit drops the edits that could still have been redone.
		undoManager.addEdit(e.getEdit());
	}
}
