/* Stand-in for the commercial JIDE combobox library (com.jidesoft.combobox): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/** Combo box for picking a date from a month calendar; when editable the date can be typed in the format. */
public class DateExComboBox extends ExComboBox {
	private DateFormat format = DateFormat.getDateInstance();

	public DateExComboBox() {
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, value instanceof Date ? format.format((Date) value) : " ", index, selected, focus);
			}
		});
		setEditor(new BasicComboBoxEditor() {
			@Override
			public void setItem(Object item) {
				editor.setText(item instanceof Date ? format.format((Date) item) : "");
			}

			/** The typed date; an empty field is no date, unreadable text keeps the current date. */
			@Override
			public Object getItem() {
				String text = editor.getText().trim();
				if (text.isEmpty())
					return null;
				try {
					return format.parse(text);
				}
				catch (ParseException x) {
					return getDate();
				}
			}
		});
	}

	public Date getDate() {
		return (Date) getSelectedItem();
	}

	public void setDate(Date date) {
		setSelectedItem(date);
	}

	public void setFormat(DateFormat format) {
		this.format = format;
		configureEditor(getEditor(), getSelectedItem());
		repaint();
	}

	@Override
	public PopupPanel createPopupComponent() {
		return new CalendarPanel(getDate());
	}

	private static Calendar midnight(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** One month of day buttons (always six weeks), month paging, "Today" and "None". */
	private class CalendarPanel extends PopupPanel {
		private final Calendar month;
		private final JLabel title = new JLabel("", SwingConstants.CENTER);
		private final JPanel days = new JPanel(new GridLayout(7, 7, 1, 1));

		CalendarPanel(Date date) {
			super(new BorderLayout(2, 2));
			month = midnight(date != null ? date : new Date());
			month.set(Calendar.DAY_OF_MONTH, 1);
			JButton prev = new JButton("<"), next = new JButton(">"), today = new JButton("Today"), none = new JButton("None");
			prev.addActionListener(e -> page(-1));
			next.addActionListener(e -> page(1));
			today.addActionListener(e -> pick(midnight(new Date()).getTime()));
			none.addActionListener(e -> pick(null));
			JPanel top = new JPanel(new BorderLayout()), bottom = new JPanel();
			top.add(prev, BorderLayout.WEST);
			top.add(title, BorderLayout.CENTER);
			top.add(next, BorderLayout.EAST);
			bottom.add(today);
			bottom.add(none);
			add(top, BorderLayout.NORTH);
			add(days, BorderLayout.CENTER);
			add(bottom, BorderLayout.SOUTH);
			page(0);
		}

		private void page(int months) {
			month.add(Calendar.MONTH, months);
			title.setText(new SimpleDateFormat("MMMM yyyy", getLocale()).format(month.getTime()));
			days.removeAll();
			String[] names = DateFormatSymbols.getInstance(getLocale()).getShortWeekdays();
			int first = month.getFirstDayOfWeek();
			for (int i = 0; i < 7; i++)
				days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
			Calendar day = (Calendar) month.clone();
			int lead = (day.get(Calendar.DAY_OF_WEEK) - first + 7) % 7, count = day.getActualMaximum(Calendar.DAY_OF_MONTH);
			for (int cell = 0; cell < 42; cell++) {
				int d = cell - lead + 1;
				if (d < 1 || d > count) {
					days.add(new JLabel());
					continue;
				}
				day.set(Calendar.DAY_OF_MONTH, d);
				Date date = day.getTime();
				JButton b = new JButton(String.valueOf(d));
				b.setMargin(new Insets(1, 1, 1, 1));
				b.addActionListener(e -> pick(date));
				days.add(b);
			}
			days.revalidate();
			days.repaint();
		}

		private void pick(Date date) {
			setDate(date);
			hidePopup();
		}
	}
}
