/*
 * Chooses a service object for a UID and creates Association handlers, one new object per call.
 */
package app.viewer;

public class ServiceFactory {
	public MessageService createCodec(String loadId) {
		CodeLabel uidEntry = ImageRegistry.getInstance().lookup(loadId);

		int uidClass = -1;
		if (uidEntry != null) {
			uidClass = uidEntry.getLevel();
		}

		// Exact UID matches are tested before the registry level, so these four win even if lookup
		// reports level 0 or 1. loadId must be non-null.
		if (loadId.equals("1.2.840.10008.5.1.1.1")) {
			return new PrintJob();
		} else if (loadId.equals("1.2.840.10008.5.1.1.2")) {
			return new FilmSession();
		} else if (loadId.equals("1.2.840.10008.5.1.1.4")) {
			return new ImageBox(false);
		} else if (loadId.equals("1.2.840.10008.5.1.1.4.1")) {
			return new ImageBox(true);
		} else if (uidClass == 0) {
			return new NoOpService();
		} else if (uidClass == 1) {
			return new NoOpService();
		} else {
			// Reached for any other level, including -1 when the registry lookup found nothing.
			return new MessageService();
		}
	}

	public Association createHandler(ImplementationIdentity config, DimseManager dimse, boolean server) {
		return new Association(config, dimse, server);
	}
}
