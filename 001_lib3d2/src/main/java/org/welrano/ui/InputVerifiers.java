package org.welrano.ui;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/**
 * Checks of text input, usable both as verify listeners on Text and Combo widgets (an edit that
 * would make the text fail the check is refused) and, through newValidator, as input dialog
 * validators (the check's message is shown while the text fails it).
 */
public class InputVerifiers {
	/**
	 * Lets through only text that stays empty or a positive whole number.
	 */
	public static final VerifyListener TEXT_INTEGER_POSITIVE = new Check() {
		@Override
		String check(String text) {
			return text.matches("|0*[1-9]\\d*") ? null : "";
		}
	};

	/**
	 * Refuses empty or blank text.
	 */
	public static VerifyListener nonEmpty(String message) {
		return new Check() {
			@Override
			String check(String text) {
				return text.trim().isEmpty() ? message : null;
			}
		};
	}

	/**
	 * Refuses the given names.
	 */
	public static VerifyListener isUnique(String message, String[] names) {
		return new Check() {
			@Override
			String check(String text) {
				return Arrays.asList(names).contains(text) ? message : null;
			}
		};
	}

	/**
	 * @param verifiers
	 *            listeners of this class
	 * @return a validator answering the message of the first check the text fails, or null
	 */
	public static IInputValidator newValidator(final VerifyListener[] verifiers) {
		return newText -> {
			for (VerifyListener v : verifiers) {
				String message = ((Check) v).check(newText);
				if (message != null)
					return message;
			}
			return null;
		};
	}

	private abstract static class Check implements VerifyListener {
		/**
		 * @return null if the text passes, else the message
		 */
		abstract String check(String text);

		@Override
		public void verifyText(VerifyEvent e) {
			String old = e.widget instanceof Text ? ((Text) e.widget).getText() : e.widget instanceof Combo ? ((Combo) e.widget).getText() : "";
			e.doit = check(old.substring(0, e.start) + e.text + old.substring(e.end)) == null;
		}
	}
}
