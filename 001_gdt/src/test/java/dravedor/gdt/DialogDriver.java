/*
 * Drives SWT dialogs in tests. Controls are found by flattening a shell depth first and taking the
 * first control of a type after a label with given text. Buttons are clicked by sending Selection
 * and pumping the event loop. A self-rescheduling timer closes each MessageDialog and appends its
 * label text to the static messages list that lastMessage reads. installation builds a minimal
 * installation for these tests.
 */
package dravedor.gdt;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 测试中驱动操作的弹出框：按文字找控件、输入、按按钮；按钮打开的提示框记下消息后关闭
 */
public class DialogDriver {

	public final Display display = Display.getDefault();

	/** 提示框的消息，按出现顺序 */
	public static final List<String> messages = new ArrayList<>();

	/** 测试用的ERP安装目录：设置dravedor.dir，自下而上写各层的layer.xml，返回layers目录 */
	public static File installation(File dravedorDir, String... layerNames) throws IOException {
		System.setProperty("dravedor.dir", dravedorDir.getPath());
		File layers = new File(FrameworkEnvironment.getBaseDir(), "layers");
		// The first layer points to this marker and each later one to the name before it, e.g. sys
		// then app gives app the lower layer sys.
		String lowerLayer = "Dravedor_ERP_No_More_Layer";
		for (String name : layerNames) {
			File layerFile = new File(layers, name + "/layer.xml");
			layerFile.getParentFile().mkdirs();
			Files.writeString(layerFile.toPath(), String.format(
					"<layer><name>%s</name><version>1.0</version><lowerLayer>%s</lowerLayer></layer>", name, lowerLayer));
			lowerLayer = name;
		}
		return layers;
	}

	/** 关闭测试留下的弹出框 */
	public void disposeShells() {
		for (Shell shell : display.getShells()) {
			shell.dispose();
		}
	}

	/** 运行菜单操作，返回标题为title的弹出框 */
	public Shell run(IWorkbenchWindowActionDelegate action, String title) {
		action.run(null);
		return shell(title);
	}

	public Shell shell(String title) {
		for (Shell shell : display.getShells()) {
			// Returns the first visible, undisposed shell with exactly this title, or null.
			if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}

	/** 文字为labelText的标签之后第一个type类型的控件 */
	public <T extends Control> T after(Composite parent, String labelText, Class<T> type) {
		List<Control> controls = new ArrayList<>();
		collect(parent, controls);
		boolean found = false;
		for (Control control : controls) {
			if (found && type.isInstance(control)) {
				return type.cast(control);
			}
			// found is set after the check, so the label itself is skipped and the first matching
			// control after it wins; once true it stays true.
			found |= control instanceof Label && labelText.equals(((Label) control).getText());
		}
		throw new AssertionError("未找到" + labelText);
	}

	public void setText(Composite parent, String labelText, String value) {
		// Starting the watcher first lets a dialog opened by the text's modify listener be closed
		// and recorded.
		closeMessageDialogs();
		after(parent, labelText, Text.class).setText(value);
	}

	public void select(Composite parent, String labelText, String item) {
		Combo combo = after(parent, labelText, Combo.class);
		combo.select(combo.indexOf(item));
		// Combo.select sends no Selection event, so listeners are notified by hand.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** 按下文字为text的按钮，等待其打开的提示框并关闭 */
	public void click(Composite parent, String text) {
		List<Control> controls = new ArrayList<>();
		collect(parent, controls);
		for (Control control : controls) {
			if (control instanceof Button && text.equals(((Button) control).getText())) {
				// The watcher must be running before Selection is sent: a modal dialog opened by
				// the listener blocks in its own event loop, where the timer fires and closes it.
				closeMessageDialogs();
				control.notifyListeners(SWT.Selection, new Event());
				// Pumps until no events are pending, so the click's effects have run before
				// returning.
				while (display.readAndDispatch()) {
				}
				return;
			}
		}
		throw new AssertionError("未找到按钮" + text);
	}

	/** 最后一个提示框的消息 */
	public String lastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	private static boolean watching;

	private void closeMessageDialogs() {
		// The flag is static, so one timer chain serves every driver for the rest of the run.
		if (watching) {
			return;
		}
		watching = true;
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// JFace stores a window in its shell's data, which identifies message dialogs;
					// their non-empty labels are joined into one message.
					if (!shell.isDisposed() && shell.getData() instanceof MessageDialog) {
						List<Control> controls = new ArrayList<>();
						collect(shell, controls);
						StringBuilder message = new StringBuilder();
						for (Control control : controls) {
							if (control instanceof Label && !((Label) control).getText().isEmpty()) {
								message.append(((Label) control).getText());
							}
						}
						messages.add(message.toString());
						((MessageDialog) shell.getData()).close();
					}
				}
				// Reschedules itself every 50 ms without end.
				display.timerExec(50, this);
			}
		});
	}

	private static void collect(Composite parent, List<Control> controls) {
		// Pre-order, so a label comes before the controls laid out after it.
		for (Control control : parent.getChildren()) {
			controls.add(control);
			if (control instanceof Composite) {
				collect((Composite) control, controls);
			}
		}
	}
}
