/*
 * Builds GET requests to a fixed service path for account, subscription, version and banner
 * operations and hands them to a RequestSender with this object as the callback. It then turns
 * each response body into key/value parameters and routes them to one GaduSession callback per
 * operation. Each public request method tags its request with an operation number from 1 to 7.
 * When the response comes back through onEnter or onLeave, parseResponse splits the body, dispatch
 * builds a ListHolder of status and error messages, and the handler for that number reads its
 * keys. The banner image URL is carried from parsing to the banner handler in a field.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ApiClient implements ResponseListener {
	private GaduSession handler;
	public RequestSender sender;
	public String baseUrl = "http://203.0.113.27/jggs/ss/";
	
	/**
	 * Banner image URL taken out of the latest parsed body; set in parseResponse and consumed and
	 * cleared by handleGetAdv.
	 */
	private String imageUrl = null;
	
	public ApiClient(GaduSession handler, RequestSender sender) {
		this.handler = handler;
		this.sender = sender;
		// The base URL is replaced by whatever AppState.onServerHost returns for it, before any
		// request is built.
		baseUrl = AppState.onServerHost(baseUrl);
	}

	/**
	 * Builds the full URL, sends it and returns the sender's result, or -1 when the sender throws
	 * HttpException. With noTimeout true the request goes to setImmediate with no timeout;
	 * otherwise it is queued with a 30 second timeout, which only getAdv uses.
	 */
	private int sendRequest(String uri, Hashtable urlParams, int operationType, boolean noTimeout) {
		StringBuffer requestUrl = new StringBuffer(baseUrl);
		requestUrl.append(uri);
		
		if(AppState.userName != null) {
			// The logged-in id is added to the caller's own table, so every request carries wv_id
			// once a user name is known.
			urlParams.put("wv_id", AppState.userName);
		}

		boolean firstParam = true;
		// Parameters appear in Hashtable enumeration order, not insertion order; the first gets
		// '?' and the rest '&', and only values are URL-encoded, e.g. buy_sub with id=7 gives
		// buy_sub?id=7 plus the wv_id pair in some order.
		Enumeration keys = urlParams.keys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = "" + urlParams.get(key);
			
			if(firstParam) {
				firstParam = false;
				requestUrl.append('?');
			} else {
				requestUrl.append('&');
			}
			
			requestUrl.append(key);
			requestUrl.append('=');
			requestUrl.append(StringUtil.urlEncode(value));
		}
		String url = requestUrl.toString();
		
		HttpRequest request = new HttpRequest();
		request.url = url;
		request.callback = this;
		// The operation number travels with the request so that dispatch can route the response to
		// the matching handler.
		request.tag = new Integer(operationType);
		request.method = "GET";
		if(!noTimeout) {
			request.timeout = 30000;
		}
		
		// A crashed sender is replaced by a fresh RequestSender, and the same instance is stored
		// in JGGCMidlet.sessionManager and as the protocol transport so all three refer to it.
		if(sender != null && sender.crashed) {
			JGGCMidlet.logger.logLine("[pc] hw restart");
			JGGCMidlet.sessionManager = new RequestSender();
			sender = JGGCMidlet.sessionManager;
			JGGCMidlet.connection.protocol.transport = JGGCMidlet.sessionManager;
		}
		
		try {
			return noTimeout ? sender.setImmediate(request) : sender.enqueue(request);
		} catch (HttpException e) {			
			return -1;
		}
	}

	public final int giveWvAccount(String ggUin, String ggPassword) {
		Hashtable params = new Hashtable();
		params.put("gg_id", ggUin);
		params.put("gg_pass", ggPassword);
		return sendRequest("give_wv_account", params, 1, true);
	}

	public final int getSubsList() {
		return sendRequest("get_subs_list", new Hashtable(), 2, true);
	}

	public final int buySub(String id) {
		Hashtable params = new Hashtable();
		params.put("id", id);
		return sendRequest("buy_sub", params, 3, true);
	}

	public final int askNewVer() {
		Hashtable params = new Hashtable();
		params.put("brand", "eraggcert");
		return sendRequest("ask_new_ver", params, 4,true);
	}

	public final int getAdv(int x, int y) {
		Hashtable params = new Hashtable();
		params.put("screen_x", "" + x);
		params.put("screen_y", "" + y);
		return sendRequest("get_adv", params, 5, false);
	}

	public final int setGgPass(String wvId, String newGgPassword, String oldGgPassword) {
		Hashtable params = new Hashtable();
		params.put("gg_id", wvId);
		params.put("gg_pass", newGgPassword);
		params.put("old_gg_pass", oldGgPassword);
		return sendRequest("set_gg_pass", params, 7, true);
	}
	
	public final int getSubsState() {		
		return sendRequest("get_subs_state", new Hashtable(), 6, true);
	}
	
	
	/**
	 * Parses a body of the form key=value&key=value into a table and passes it to dispatch; with
	 * no body the table stays empty and handlers still run, and with no tag nothing is dispatched.
	 */
	private void parseResponse(Bundle b) {
		String content = null;
		
		if(b.body != null) {
			content = new String(b.body);
			// The raw bytes are dropped and a collection requested once the String copy exists, to
			// limit peak memory.
			b.body = null;
			MemoryUtil.collectGarbage();
			
			// the img parameter is cut out of the response and its value kept for the banner
			int mark = content.indexOf("img=");
			if(mark > -1) {
				int start = mark + "img=".length();
				int end = content.indexOf('&', start);
				if(end < 0) {
					end = content.length();
				}
				
				this.imageUrl = StringUtil.decodeUrlRangeSwitch(content, start, end);
				
				// head stops before the '&' that precedes img=. Example: "a=1&img=x&b=2" gives
				// mark 4, start 8, end 9, head "a=1" and tail "&b=2", so the remaining content is
				// "a=1&b=2" and imageUrl is the decoded "x".
				String head = mark == 0 ? "" : content.substring(0, mark-1);
				String tail = end == content.length() ? "" : content.substring(end, content.length());				
				
				content = head + tail;
			} else {
				this.imageUrl = null;
			}
		}
		
		Hashtable params = new Hashtable();		
		if(content != null) {
			// Tokens without '=' are skipped; values are URL-decoded, keys are not.
			Vector tokens = StringUtil.split(content, "&");
			for(int i= 0; i < tokens.size(); i++) {
				String token = (String) tokens.elementAt(i);
				int separatorIndex = token.indexOf('=');
				if(separatorIndex != -1) {
					String tokenKey = token.substring(0, separatorIndex);
					String tokenValue = token.substring(separatorIndex + 1);
					putParam(params, tokenKey, StringUtil.decodeUrl(tokenValue));
				}
			}			
		}
		
		MemoryUtil.collectGarbage();
		
		if(b.tag != null) {
			dispatch(params, ((Integer) b.tag).intValue(), b);
		}
	}
	

	/**
	 * Both entry callbacks parse the response the same way; onUpdate does nothing.
	 */
	public final void onEnter(Bundle bundle) {
		parseResponse(bundle);
	}			

	public final void onLeave(Bundle bundle) {
		parseResponse(bundle);		
	}

	public final void onUpdate(Bundle bundle) {
	}
	
	/**
	 * Collects status into a ListHolder before routing: enabled becomes true only when status_code
	 * parses to 100, and a non-200 HTTP status turns it off again with a message. status_desc is
	 * added as a message whenever present. Operation numbers outside 1 to 7 are ignored.
	 */
	private void dispatch(Hashtable params, int operationType, Bundle bundle) {
		ListHolder errors = new ListHolder();
		Object statusCodeObject = params.get("status_code");
		errors.enabled = false;
		if(statusCodeObject != null) {
			try {
				errors.code = Integer.valueOf((String) statusCodeObject);
				if(errors.code.intValue() == 100) {
					errors.enabled = true;
				}
			} catch(NumberFormatException e) {
				errors.enabled = false;
				errors.addItem("Kod statusu powinien by\u0107 liczb\u0105!");
			}
		}
		
		Object statusDescObject = params.get("status_desc");
		if(statusDescObject != null) {
			errors.addItem((String)statusDescObject);
		}
		
		if(bundle.status != 200) {
			errors.enabled = false;
			errors.addItem("Z\u0142y kod odpowiedzi HTTP: " + bundle.status);
		}

		switch (operationType) {
		case 1:
			handleLogin(params, bundle, errors);
			break;
		case 2:
			handleGetSubs(params, bundle, errors);
			break;
		case 3:
			handleBuySub(bundle, errors);
			break;
		case 4:
			handleAskNewVer(params, bundle, errors);
			break;
		case 5:
			handleGetAdv(params, bundle, errors);
			break;
		case 6:
			handleSubsState(params, bundle, errors);
			break;
		case 7:
			handleSetGgPass(bundle, errors);
			break;		
		}
	}
	
	/**
	 * Returns the parsed value, or -1 after adding a message and clearing enabled when the key is
	 * missing, not an integer, or repeated and so held as a Vector by putParam.
	 */
	private int getIntParam(Hashtable params, String key, Bundle bundle, ListHolder errors) {
		Object o = params.get(key);
		if(o == null) {
			errors.addItem("Oczekiwano liczby ca\u0142kowitej dla klucza: " + key + ", otrzymano null.");
			errors.enabled = false;
		} else if(o instanceof String) {
			try {
				return Integer.parseInt((String) o);
			} catch(NumberFormatException e) {
				errors.addItem("Oczekiwano liczby ca\u0142kowitej dla klucza: " + key + ", otrzymano " + o + ".");
				errors.enabled = false;
			}
		} else {
			errors.addItem("Oczekiwano liczby ca\u0142kowitej dla klucza: " + key + ", otrzymano " + o.getClass() + ".");
			errors.enabled = false;
		}
		return -1;
	}

	/**
	 * Returns the value, or null after adding a message and clearing enabled when the key is
	 * missing or repeated.
	 */
	private String getStringParam(Hashtable params, String key, Bundle bundle, ListHolder errors) {
		Object o = params.get(key);
		if(o == null) {
			errors.addItem("Oczekiwano napisu dla klucza: " + key + ", otrzymano null");
			errors.enabled = false;
		} else if(o instanceof String) {
			return (String) o;
		} else {
			errors.addItem("Oczekiwano napisu dla klucza: " + key + ", otrzymano " + o.getClass() + ".");
			errors.enabled = false;
		}
		return null;
	}
	
	/**
	 * Like getStringParam but silent: a missing or repeated key gives null without touching any
	 * error list.
	 */
	private String findString(Hashtable params, String key, Bundle bundle) {
		Object o = params.get(key);
		if(o == null) {
			return null;
		} else if(o instanceof String) {
			return (String) o;
		} 
		
		return null;
	}
		
	/**
	 * wv_pass is passed through JGGCMidlet.decodeString, and if that throws IOException the
	 * undecoded value is handed on; a missing key has already added a message and cleared enabled.
	 */
	private void handleLogin(Hashtable params, Bundle bundle, ListHolder errors) {
		String userName = StringUtil.toUtf8(getStringParam(params, "wv_id", bundle, errors));
		String password = StringUtil.toUtf8(getStringParam(params, "wv_pass", bundle, errors));		
		String isOld = StringUtil.toUtf8(getStringParam(params, "old", bundle, errors));		
		
		if(isOld != null) {
			isOld.equals("0");
		}
		
		if(password != null) {
			try {
				password = JGGCMidlet.decodeString(password);
			} catch (IOException e) {
			}
		}
	
		handler.onLoginResult(userName, password, false, bundle, errors);
		return;		
	}
	
	/**
	 * Repeated keys arrive as Vectors from putParam and a single offer as plain Strings, so both
	 * shapes are accepted. s_ident, s_desc and s_price must be present, and s_trial must have the
	 * same shape as the others. Example: s_ident=a&s_ident=b gives a two-element Vector, which
	 * then needs two descs, prices and trials. On any mismatch errors is disabled, and the handler
	 * still gets whatever vectors were set, which are null when the shapes disagree.
	 */
	private void handleGetSubs(Hashtable params, Bundle bundle, ListHolder errors) {
		Object identsObject = params.get("s_ident");
		Object descsObject = params.get("s_desc");
		Object pricesObject = params.get("s_price");
		Object trialObject = params.get("s_trial");
		
		Vector idents = null;
		Vector descs = null;
		Vector prices = null;
		Vector trials = null;
		
		if(identsObject == null || descsObject == null || pricesObject == null) {
			errors.enabled = false;
			errors.addItem("Parametry idents, descs, prices nie mog\u0105 by\u0107 r\u00f3wne null");
		} else {
			if(identsObject instanceof Vector) {
				if(!(descsObject instanceof Vector && pricesObject instanceof Vector && trialObject instanceof Vector)) {
					errors.enabled = false;
					errors.addItem("Odpowied\u017a na \u017c\u0105danie getSubs zawiera idents, descs, prices r\u00f3\u017cnych typ\u00f3w.");					
				} else {
					idents = (Vector) identsObject;
					prices = (Vector) pricesObject;
					descs = (Vector) descsObject;					
					trials = (Vector) trialObject;
										
					if(idents.size() != descs.size() || idents.size() != prices.size() || idents.size() != trials.size()) {
						errors.enabled = false;
						errors.addItem("Odpowied\u017a na \u017c\u0105danie getSubs zawiera wektory r\u00f3\u017cnej d\u0142ugo\u015bci.");					
					}
				}
			} else {
				if(descsObject instanceof String && pricesObject instanceof String && trialObject instanceof String) {
					idents = new Vector();
					prices = new Vector();
					descs = new Vector();
					trials = new Vector();
					
					descs.addElement((String)descsObject);
					prices.addElement((String)pricesObject);
					idents.addElement((String)identsObject);
					trials.addElement((String)trialObject);
				} else {					
					errors.enabled = false;
					errors.addItem("Odpowied\u017a na \u017c\u0105danie getSubs zawiera idents, descs, prices r\u00f3\u017cnych typ\u00f3w.");
				}
			}
		}		
		handler.onSubscriptionsLoaded(idents, descs, prices, trials, bundle, errors);
		return;
	}

	private void handleBuySub(Bundle bundle, ListHolder errors) {
		handler.onSubscriptionError(bundle, errors);
		return;
	}

	/**
	 * Both version numbers become -1 when missing or invalid; a missing get_url also disables
	 * errors.
	 */
	private void handleAskNewVer(Hashtable params, Bundle bundle, ListHolder errors) {
		int minVer = getIntParam(params, "min_ver", bundle, errors);
		int currVer = getIntParam(params, "curr_ver", bundle, errors);

		String getUrl = findString(params, "get_url", bundle);
		
		boolean hasUrl = getUrl != null;
		if(!hasUrl) {
			errors.enabled = false;
			errors.addItem("Nale\u017cy poda\u0107 albo get_url");
		}
		
		this.handler.onVersionChecked(minVer, currVer, getUrl, bundle, errors);
		return;
	}

	private void handleGetAdv(Hashtable params, Bundle bundle, ListHolder errors) {
		String info = StringUtil.toUtf8(getStringParam(params, "add_info", bundle, errors));
		String desc = StringUtil.toUtf8(getStringParam(params, "desc", bundle, errors));		
		int advType = getIntParam(params, "adv_type", bundle, errors);

		// adv_type must be 0, 1 or 2; the -1 returned for a missing or bad value fails this range
		// too.
		if(advType < 0 || advType > 2) {	
			errors.enabled = false;
		}
		
		
		handler.onBannerLoaded(imageUrl, advType, info, desc, bundle, errors);
		// Cleared after handing off so the same image cannot be delivered again with a later
		// response.
		imageUrl = null;
		return;
	}

	private void handleSetGgPass(Bundle bundle, ListHolder errors) {		
		handler.onAccountChanged(bundle, errors);
		return;
	}
	
	private void handleSubsState(Hashtable params, Bundle bundle, ListHolder errors) {		
		// time_to_expire is passed on as the raw string, unlike desc; price is -1 when missing or
		// not an integer.
		String timeToExpire = getStringParam(params, "time_to_expire", bundle, errors);
		String desc = StringUtil.toUtf8(getStringParam(params, "desc", bundle, errors));
		int price = getIntParam(params, "price", bundle, errors);
		this.handler.onUinChanged(timeToExpire, price, desc, bundle, errors);	
	}
	
	/**
	 * The first value for a key is stored as a String; a second turns it into a Vector holding
	 * both, and later ones are appended, so x=1&x=2&x=3 leaves x as a Vector of 1, 2, 3.
	 */
	private void putParam(Hashtable pairs, String key, String value) {
		Object o = pairs.get(key);
		if(o == null) {
			pairs.put(key, value);
		} else if(o instanceof Vector) {
			((Vector) o).addElement(value);
		} else {
			Vector vector = new Vector();
			vector.addElement(o);
			vector.addElement(value);
			pairs.put(key, vector);
		}
	}	
}
