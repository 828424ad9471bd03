package org.welrano.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Holds a widget that may be created later and replaced. Setting a new widget disposes the old
 * one; a disposed widget is dropped, so get then returns null. Listeners added here are added to
 * the current widget and to every widget set later.
 */
public class Managed<T extends Widget> {
	private T widget;
	private final List<Consumer<T>> listeners = new ArrayList<Consumer<T>>();

	public Managed() {
	}

	public Managed(T widget) {
		set(widget);
	}

	public T get() {
		return widget;
	}

	public void set(final T widget) {
		if (this.widget == widget)
			return;
		if (this.widget != null && !this.widget.isDisposed())
			this.widget.dispose();
		this.widget = widget;
		if (widget != null) {
			widget.addDisposeListener(e -> {
				if (this.widget == widget)
					this.widget = null;
			});
			for (Consumer<T> l : listeners)
				l.accept(widget);
		}
	}

	/**
	 * The widget must be a Control.
	 */
	public void addMouseListener(MouseListener listener) {
		add(w -> ((Control) w).addMouseListener(listener));
	}

	public void addSelectionListener(SelectionListener listener) {
		add(w -> {
			w.addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
			w.addListener(SWT.DefaultSelection, e -> listener.widgetDefaultSelected(new SelectionEvent(e)));
		});
	}

	/**
	 * For widgets sending verify events (Text, Combo). Changes of the listener to the event's text
	 * and doit are passed on to the widget.
	 */
	public void addVerifyListener(VerifyListener listener) {
		add(w -> w.addListener(SWT.Verify, e -> {
			VerifyEvent ve = new VerifyEvent(e);
			listener.verifyText(ve);
			e.text = ve.text;
			e.doit = ve.doit;
		}));
	}

	private void add(Consumer<T> listener) {
		listeners.add(listener);
		if (widget != null)
			listener.accept(widget);
	}
}
