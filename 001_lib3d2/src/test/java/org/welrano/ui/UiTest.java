/*
 * Checks two UI helpers on the default SWT display. SWTAsyncExecOnce should merge repeated
 * requests into single runs. A positive-integer verifier, wrapped as a JFace input validator,
 * should accept empty text and numbers above zero but refuse zero and non-digits.
 */
package org.welrano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * Needs an X display (Xvfb).
 */
public class UiTest {
	@Test
	public void asyncExecOnceCoalescesRequestsMadeBeforeTheRun() {
		Display display = Display.getDefault();
		// A one-element array, so the anonymous subclass can increment the count.
		int[] runs = new int[1];
		SWTAsyncExecOnce once = new SWTAsyncExecOnce() {
			@Override
			public void runOnSWTThread() {
				// a request made while running schedules exactly one more run
				if (++runs[0] == 1) {
					asyncExec();
					asyncExec();
				}
			}
		};
		// Both requests come before any dispatch, so they give one run. The two requests made
		// inside that run give one more, so the count ends at 2.
		once.asyncExec();
		once.asyncExec();
		// readAndDispatch returns false once nothing is queued, so this loop runs every scheduled
		// run, including the one queued during the first.
		while (display.readAndDispatch()) {
		}
		assertEquals(2, runs[0]);
	}

	@Test
	public void positiveIntegerCheckRefusesZeroAndNonDigits() {
		IInputValidator positive = InputVerifiers.newValidator(new VerifyListener[] { InputVerifiers.TEXT_INTEGER_POSITIVE });
		// For an IInputValidator, null means accepted and a message means refused. Empty text is
		// accepted here.
		assertNull(positive.isValid(""));
		assertNull(positive.isValid("200"));
		assertNotNull(positive.isValid("0"));
		// A leading zero is still zero, so "00" is refused like "0".
		assertNotNull(positive.isValid("00"));
		assertNotNull(positive.isValid("2a"));
	}
}
