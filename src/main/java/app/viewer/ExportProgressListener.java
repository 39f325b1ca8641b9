package app.viewer;

import it.drarivo.imageviewer.frames.ProgressDialog;

import javax.swing.JOptionPane;

class ExportProgressListener implements PrintListener
{
	final ProgressDialog progressDialog;
	final ExportOptionsPanel panel;

	ExportProgressListener(ExportOptionsPanel eop, ProgressDialog dlg)
	{
		panel = eop;
		progressDialog = dlg;
	}

	@Override
	public void writeTimestamped(Object obj, long cumulative, String value)
	{
		ImageExporter exp = (ImageExporter) obj;
		panel.setAsJ2KEnabled(false);
		progressDialog.writeTimestamped(obj, cumulative, Messages.getInstance().getString("filesExportProgrFrame.instProgressLabel"));
	}

	@Override
	public void writeTimestampedLog(Object obj, long cumulative, String value)
	{
		progressDialog.writeTimestampedLog(obj, cumulative, Messages.getInstance().getString("filesExportProgrFrame.instProgressLabel"));
	}

	@Override
	public void writeValue(Object obj, String value)
	{
		ImageExporter exp = (ImageExporter) obj;
		final ImageExporter exporter = exp;
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (exporter.isSuccess())
				{
					if (exporter.getExportedCount()>0)
					{
						SwingUtils.showInfoDialog(panel, Messages.getInstance().getString("export.exportCompletedOK.msg"), Messages.getInstance().getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{
						SwingUtils.showInfoDialog(panel, Messages.getInstance().getString("warn.nothingToExport.msg"), Messages.getInstance().getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE);
					}
				}
				else
				{
					if (exporter.getStepCount()>0)
					{
						SwingUtils.showInfoDialog(panel, exporter.currentStep(), Messages.getInstance().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
					}
					SwingUtils.showInfoDialog(panel, Messages.getInstance().getString("export.exportError.msg"), Messages.getInstance().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}, false);
		panel.setAsJ2KEnabled(true);

		progressDialog.writeValue(obj, Messages.getInstance().getString("filesExportProgrFrame.instProgressLabel"));
	}
}
