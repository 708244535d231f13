final public class MemoryUtil {

	/**
	 * Ostatni czas automatycznego wywo³ania garbage collection (GC)
	 */
	static private long lastGcTime = 0;

	static {

		Runtime.getRuntime();
	}

	/**
	 * Zastyga
	 * @param time Milisekundy
	 */
	final public static void sleep(int time) {

		try {

			Thread.sleep(time);
		} catch(Exception e) {
		}
	}

	/**
	 * Wykonuje GC, ale tak szczêœliwie, ¿e GC odpali siê po minimum 10 sekundach 
	 * od poprzedniego wywo³ania
	 */
	final public static void collectGarbageIfDue() {

		long time = System.currentTimeMillis();

		// uruchamia gc co 10 sekund
		if(lastGcTime + 10000 < time) {

			System.gc();
			lastGcTime = System.currentTimeMillis();
		}
	}

	/**
	 * Wykonuje GC
	 */
	final public static void collectGarbage() {

		System.gc();
	}
}
