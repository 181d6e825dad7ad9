/*
 * Labeled single-line text field. It uses the same marginless two-column grid of a label and a
 * bordered Text, with sizes scaled through SWTUtils.zoom. Its accessors and listeners are
 * forwarded to the Text.
 */
package dravedor.gdt.ui.widgets;

import dravedor.gdt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class StringEditor extends Composite {

	private Label label;
	protected Text text;

	public StringEditor(Composite parent, String labelName) {
		super(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 2;
		setLayout(gridLayout);

		label = new Label(this, SWT.LEFT);
		label.setText(labelName);

		GridData gridData = new GridData();
		gridData.heightHint = SWTUtils.zoom(20);
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		text = new Text(this, SWT.BORDER | SWT.SINGLE);

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.LEFT;
		gridData.widthHint = SWTUtils.zoom(100);
		gridData.heightHint = SWTUtils.zoom(15);
		text.setLayoutData(gridData);

		// Hook called last in the constructor, once the Text and its layout data exist. Subclass
		// fields are not yet initialized when it runs.
		configureTextEditor();
	}

	protected void configureTextEditor() {
	}

	/**
	 * 设置文本框宽度
	 */
	public void setWidth(int width) {
		// Changes the existing GridData in place, so the new width takes effect only on the
		// parent's next layout. setHeight works the same way.
		GridData gridData = (GridData) text.getLayoutData();
		gridData.widthHint = width;
	}

	/**
	 * 设置文本框高度
	 */
	public void setHeight(int height) {
		GridData gridData = (GridData) text.getLayoutData();
		gridData.heightHint = height;
	}

	/**
	 * No-op override of SWT's subclass check, so subclasses of this composite are not rejected.
	 */
	protected void checkSubclass() {
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * SWT's Text.setText rejects null, so pass an empty string to clear the field.
	 */
	public void setText(String value) {
		text.setText(value);
	}

	public boolean isEditable() {
		return text.getEditable();
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	@Override
	public void addFocusListener(FocusListener handler) {
		text.addFocusListener(handler);
	}

	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	@Override
	public void setToolTipText(String string) {
		text.setToolTipText(string);
	}
}
