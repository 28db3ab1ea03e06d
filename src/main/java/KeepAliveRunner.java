import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class KeepAliveRunner implements Runnable {

    static int count;
    
    static int index;
    static String[][] entries;
    static int status;
    static boolean sending;
    
    public KeepAliveRunner() {

        new Thread(this).start();		
    }

    public final void run() {
    	
        // The loop has no exit, so the started thread runs until the VM ends. An interrupt is
        // swallowed, and sleeping simply resumes.
        while (true) {

        	if (claim()) {
        		status = send() ? 2 : 3;
        	}

	        try {
        		Thread.sleep(500);
        	}
        	
        	catch (Exception e) {
	        }
        }
    }

    // Takes the pending request, so that only one of the running threads makes it.
    private static synchronized boolean claim() {
        
    	boolean pending = sending;
    	sending = false;
    	return pending;
    }

    // One request to the recommend address with the friend's number (SMST) and the player's own
    // (SMSF), encoded as the gift link encodes its number, and the link index of the game chosen
    // on the page (GAME). True when the server answers 200.
    private static boolean send() {
        
    	HttpConnection connection = null;
    	try {
    		
    		connection = (HttpConnection) Connector.open(new StringBuffer().append(GameCanvas.urls[14])
    				.append("&SMST=").append(digitsToLetters(GameCanvas.nameInput))
    				.append("&SMSF=").append(digitsToLetters(GameCanvas.nameConfirm))
    				.append("&GAME=").append(GameCanvas.getOfferUrlIndex()).toString());
    		return connection.getResponseCode() == HttpConnection.HTTP_OK;
    	}
    	
    	catch (Exception e) {
    		
    		return false;
    	}
    	
    	finally {
    		
    		try {
    			
    			if (connection != null) {
    				connection.close();
    			}
    		}
    		
    		catch (Exception e) {
    		}
    	}
    }

    public static void clearEntries() {
        
    	if (entries != null) {
    		
    		// Exactly 100 rows are cleared, so entries must have at least 100 non-null rows of
    		// length two or more.
    		for (int i = 0; i < 100; i++) {
    			
    			entries[i][0] = null;
    			entries[i][1] = null;
    			entries[i] = null;
    		}
    		
    		entries = null;
    	}
    }
    
    // Maps each digit character '0'..'9' to the letter 'A'..'J'
    public static String digitsToLetters(String input) {
        
    	char[] letters = new char[input.length()];
        
    	for (int i = 0; i < input.length(); i++) {
            
    		char digit = input.charAt(i);
    		
    		// The character code is shifted by the gap from '0' to 'A'. For example, '7' (55)
    		// becomes 65 + 7 = 72, which is 'H'.
    		letters[i] = (char) (65 + (digit - 48));
        }
        
        return new String(letters);
    }
}
