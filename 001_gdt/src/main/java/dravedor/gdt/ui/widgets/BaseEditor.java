/*
 * Abstract labeled input in a two-column grid with no margins: a fixed-height label on the left
 * and a control supplied by the subclass on the right, with the typed value access left to
 * subclasses.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public abstract class BaseEditor<T> extends Composite {

	protected final Label label;
	protected final Control input;

	public BaseEditor(Composite parent, String labelText) {
		super(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 2;
		setLayout(gridLayout);

		label = new Label(this, SWT.LEFT);
		label.setText(labelText);

		GridData gridData = new GridData();
		gridData.heightHint = 20;
		gridData.verticalAlignment = SWT.CENTER;
		label.setLayoutData(gridData);

		// createEditor runs inside this superclass constructor, before the subclass's field
		// initializers, so implementations must not depend on subclass fields.
		input = createEditor(this);

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.LEFT;
		gridData.widthHint = 100;
		gridData.heightHint = 15;
		input.setLayoutData(gridData);
	}

	protected abstract Control createEditor(Composite parent);

	public abstract T getValue();

	public abstract void setValue(T value);

	@Override
	public void addFocusListener(FocusListener listener) {
		input.addFocusListener(listener);
	}
}
