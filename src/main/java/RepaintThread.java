import javax.microedition.lcdui.Displayable;

/**
 * Thread for repainting GUI
 */
public final class RepaintThread
	extends Thread {

	/**
	 * Uruchamia
	 */
	final public void run() {

		/* 
		 * W pêtli jest odmierzany czas. Czas zmienia siê w zale¿noœci od tego, to
		 * kiedy aktualnie otwarty ekran ma zostaæ od³uczony lub nie. 
		 */

		int countUnchanged = 0;
		long sleepTime = 100;

		// Polls every 100 ms while repaints are happening. After more than 10 idle polls in a row
		// it backs off to 500 ms, and the next repaint restores 100 ms.
		for(;;) {

			try {

				Thread.sleep(sleepTime);
				Displayable disp = JGGCMidlet.getCurrentScreen();

				/* 
				 * Sprawdza, czy u¿ytkownik przebywa na ekranie w³asnym, czy systemowym.
				 */

				if(disp instanceof Screen) {

					Screen screen = (Screen)disp;
					if(screen != null) {

						if(screen.refreshDynamic()) {

							sleepTime = 100;
							countUnchanged = 0;
						} else {

							countUnchanged++;

							if(countUnchanged > 10) {

								sleepTime = 500;
								countUnchanged = 0;
							}
						}
					} else 
						sleepTime = 500;
				}
			} catch(InterruptedException e) {

			} catch(Exception e) {

				JGGCMidlet.logger.logLine("[PAINT]: " + e);
			}
		}
	}
}
