/*
 * Keeps settings and a banner image in the record store "jggc": record 1 holds raw image bytes,
 * and record 2 holds 3 flag bytes, three big-endian ints and newline-separated UTF-8 text (url,
 * link text, user name, password, ownUin, mobileAccessText). initialize has to run first: it sets
 * defaults, opens the store and loads both records into AppState and the banner. The open store
 * sits in a shared static field, which every writer but saveImageAndState reopens when closeStore
 * has set it to null. A missing or unreadable main record is replaced with defaults and marks a
 * first run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ScreenStore {
 private static RecordStore recordStore = null;
 /**
  * RMS numbers records from 1, so the image record has to be added before the main record for the
  * main record to get id 2.
  */
 private static int mainRecordId = 2;
 private static int imageRecordId = 1;
 private static void openStore() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
  recordStore  =  RecordStore.openRecordStore ("jggc", true);
 }
 private static void createDefaultRecords() throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
  if (recordStore == null) {
   openStore();
   if (recordStore == null)
    throw (new RecordStoreNotOpenException());
  }
  // Default layout: three flags, three zero ints, then seven newline bytes (value 10) that leave
  // every text field empty.
  byte[] mainData = new byte[22];
  byte[] imageData = new byte[0];
  mainData [0] = encodeBool (true);
  mainData [1] = encodeBool (DeviceProfile.isNokiaE6x());
  mainData [2] = encodeBool (false);
  writeInt (0, mainData, 3);
  writeInt (0, mainData, 7);
  writeInt (0, mainData, 11);
  mainData [15] = 10;
  mainData [16] = 10;
  mainData [17] = 10;
  mainData [18] = 10;
  mainData [19] = 10;
  mainData [20] = 10;
  mainData [21] = 10;
  // The defaults replace a broken main record, or become the main record when there is none.
  if (recordStore.getNextRecordID() > mainRecordId)
   recordStore.setRecord (mainRecordId, mainData, 0, mainData.length);
  else
   recordStore.addRecord (mainData, 0, mainData.length);
  AppState.firstRun = true;
 }
 private static void addEmptyRecord() throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
  if (recordStore == null) {
   openStore();
   if (recordStore == null)
    throw (new RecordStoreNotOpenException());
  }
  byte[] d = new byte[0];
  recordStore.addRecord (d, 0, 0);
 }
 private static void loadRecords() throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
  if (recordStore == null) {
   openStore();
   if (recordStore == null)
    throw new RecordStoreNotOpenException();
  }
  // An empty record 1 comes back from getRecord as null, so the banner fields and the Banner
  // itself are skipped.
  try {
   // The image bytes are held in bannerImage only until the Banner is built, then cleared at the
   // end of this method.
   AppState.bannerImage = recordStore.getRecord (imageRecordId);
  } catch (InvalidRecordIDException irie) {
   JGGCMidlet.statusLog += "[st] inv rec: " + irie.getMessage();
   // On a fresh store this empty record takes id 1, so the default main record added later
   // receives id 2.
   addEmptyRecord();
  }
  if (recordStore == null) {
   openStore();
   if (recordStore == null)
    throw new RecordStoreNotOpenException();
  }
  // These keep their empty values unless an image is present, the only case in which a Banner is
  // built.
  int bannerAction = 0;
  String url = "";
  String linkText = "";
  try {
   byte[] mainData = recordStore.getRecord (mainRecordId);
   AppState.soundEnabled = decodeBool (mainData [0]);
   AppState.qwertyInput = decodeBool (mainData [1]);
   AppState.rememberPassword = decodeBool (mainData [2]);
   // A record shorter than 15 bytes makes this size negative; the exception falls to the general
   // catch, which writes defaults.
   byte[] stringData = new byte [mainData.length - 15];
   System.arraycopy (mainData, 15, stringData, 0, mainData.length - 15);
   Vector sstrings = null;
   try {
    // Fields are read by index 0 to 5, so text holding fewer than six fields also ends in the
    // general catch and the defaults.
    sstrings = StringUtil.split (new String (stringData, "UTF-8"), "\n");
   } catch (UnsupportedEncodingException uee) {
    JGGCMidlet.statusLog += "[st] uee: " + uee.getMessage();
    sstrings = StringUtil.split (new String (stringData), "\n");
   }
   // An empty user name leaves userName and userPassword untouched, keeping what initialize set;
   // userPassword is read only when the password is remembered.
   if (!((String)sstrings.elementAt (2)).equals ("")) {
    AppState.userName = (String)sstrings.elementAt (2);
    if (AppState.rememberPassword)
     AppState.userPassword = (String)sstrings.elementAt (3);
   }
   AppState.ownUin = (String)sstrings.elementAt (4);
   AppState.mobileAccessText = (String)sstrings.elementAt (5);
   // Without an image, errorCode and statusCode keep the values they already had, since initialize
   // does not reset them.
   if (AppState.bannerImage != null) {
    // Int fields: status code at 3, error code at 7, banner action at 11, matching the writeInt
    // offsets 0, 4, 8 after the 3 flag bytes.
    AppState.errorCode = readIntAt (mainData, 7);
    AppState.statusCode = readIntAt (mainData, 3);
    bannerAction = readIntAt (mainData, 11);
    url = (String)sstrings.elementAt (0);
    linkText = (String)sstrings.elementAt (1);
   }
  } catch(InvalidRecordIDException irie) {
   createDefaultRecords();
   JGGCMidlet.statusLog += "[st] inv rec id: " + irie.getMessage();
  } catch(Exception e) {
   JGGCMidlet.statusLog += "[st] ex: " + e.getMessage();
   createDefaultRecords();
  } try {
   if ((imageRecordId != -1) && (AppState.bannerImage != null)) {
    Image i = DeviceProfile.loadImageFromStream (new ByteArrayInputStream (AppState.bannerImage));
    Banner b = new Banner (i, bannerAction, url, linkText, Styles.emptyStyle);
    AppScreen.banner = b;
   }
  } catch (IOException ioe) {
   JGGCMidlet.statusLog += "[st] ban io: " + ioe.getMessage();
   // A failed image decode clears record 1, so the bad bytes are not read again.
   recordStore.setRecord (imageRecordId, new byte[0], 0, 0);
  } catch (Exception e) {
  }
  // Drops the image bytes so the collector can reclaim them; saveImageAndState expects bannerImage
  // to be set again before it runs.
  AppState.bannerImage = null;
  MemoryUtil.collectGarbage();
 }
 /**
  * Resets the user fields and the access text before loading, so anything the record leaves out
  * falls back to these; protocolVersion is set to 1.
  */
 public final static void initialize() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
  AppState.userName = null;
  AppState.userPassword = null;
  AppState.bannerImage = null;
  AppState.protocolVersion = 1;
  AppState.mobileAccessText = "Dost\u0119p mobilny EraGG";
  AppState.ownUin = "";
  openStore();
  loadRecords();
 }
 private static void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
  if (recordStore == null) {
   throw new RecordStoreNotOpenException();
  }
  recordStore.closeRecordStore();
  recordStore = null;
 }
 /**
  * Rewrites record 2 in the layout that loadRecords parses. It reads AppScreen.banner, so a banner
  * must be installed first, and setRecord needs record 2 to exist already.
  */
 public static final void saveMainRecord() throws RecordStoreNotOpenException, RecordStoreException {
  if (recordStore == null) {
   openStore();
   if (recordStore == null)
    throw new RecordStoreNotOpenException();
  }
  byte []boolData = new byte[3];
  byte []intData = new byte[12];
  String data = "";
  boolData[0] = encodeBool (AppState.soundEnabled);
  boolData[1] = encodeBool (AppState.qwertyInput);
  boolData[2] = encodeBool (AppState.rememberPassword);
  if (AppScreen.banner.url != null)
   data = data + AppScreen.banner.url;
  // Every field ends with a newline even when it is null, which keeps each later field at its
  // index; six fields match indexes 0 to 5 on load.
  data = data + "\n";
  if (AppScreen.banner.linkText != null)
   data = data + AppScreen.banner.linkText;
  data = data + "\n";
  if (AppState.userName != null)
   data = data + AppState.userName;
  data = data + "\n";
  // userPassword is stored only when the password is remembered, matching the check on load.
  if (AppState.rememberPassword && (AppState.userPassword != null))
   data = data + AppState.userPassword;
  data = data + "\n";
  if (AppState.ownUin != null)
   data = data + AppState.ownUin;
  data = data + "\n";
  if (AppState.mobileAccessText != null)
   data = data + AppState.mobileAccessText;
  data = data + "\n";
  writeInt (AppState.statusCode, intData, 0);
  writeInt (AppState.errorCode, intData, 4);
  writeInt (AppScreen.banner.action, intData, 8);
  // The header bytes are copied as they are and only the text is encoded, so the text always
  // starts at 15, whatever the int bytes hold.
  ByteArrayOutputStream record = new ByteArrayOutputStream ();
  record.write (boolData, 0, 3);
  record.write (intData, 0, 12);
  try {
   byte[] bdata = data.getBytes ("UTF-8");
   record.write (bdata, 0, bdata.length);
   bdata = record.toByteArray ();
   int len = bdata.length;
   recordStore.setRecord (mainRecordId, bdata, 0, len);
  } catch (UnsupportedEncodingException uee) {
   JGGCMidlet.logger.logLine ("[st] wr uee: " + uee.getMessage());
   // The fallback uses the platform default charset; the header is already in the stream, so only
   // the text is appended.
   byte[] bdata = data.getBytes();
   record.write (bdata, 0, bdata.length);
   bdata = record.toByteArray ();
   int len = bdata.length;
   recordStore.setRecord (mainRecordId, bdata, 0, len);
  }
 }
 /**
  * Writes the image bytes, or an empty record when there are none, which a later load reads back
  * as no banner. Unlike the other writers it does not open the store, so the store has to be open
  * already.
  */
 public final static void saveImageAndState() throws RecordStoreException {
  if (AppState.bannerImage != null)
   recordStore.setRecord (imageRecordId, AppState.bannerImage, 0, AppState.bannerImage.length);
  else
   recordStore.setRecord (imageRecordId, new byte[0], 0, 0);
  saveMainRecord();
  AppState.bannerImage = null;
  MemoryUtil.collectGarbage();
 }
 public final static void saveAndClose() throws RecordStoreNotOpenException, RecordStoreException {
  saveMainRecord();
  closeStore();
 }
 private static byte encodeBool (boolean b) {
  if (b)
   return 1;
  return 0;
 }
 /**
  * Only a byte of exactly 1 reads as true; 0 and every other value read as false.
  */
 private static boolean decodeBool(byte b) throws RecordStoreException {
  if (b == 1)
   return true;
  return false;
 }
 private static int unsignedByte(byte b) {
    // Maps a signed byte to 0 to 255, for example -1 to 255.
    if (b < 0)
      return 256 + b;
    else return b;
  }
  /**
   * Combines four bytes, most significant first. The top product wraps in int arithmetic, so FF FF
   * FF FF gives -1, reversing intToBytes for negatives; 00 00 01 02 gives 258.
   */
  private static int readInt(byte readBytes [])
    throws RecordStoreException {
    if ((readBytes == null) || (readBytes.length != 4))
      throw new RecordStoreException ();
    return
      (unsignedByte (readBytes [0]) * 16777216) +
      (unsignedByte (readBytes [1]) * 65536) +
      (unsignedByte (readBytes [2]) * 256) +
      (unsignedByte (readBytes [3]));
  }
  /**
   * Splits v most significant byte first, for example 258 into 0, 0, 1, 2.
   */
  private static byte[] intToBytes (int v) {
    byte[] d = new byte[4];
     d[0] = (byte)((v >>> 24) & 0xFF);
     d[1] = (byte)((v >>> 16) & 0xFF);
     d[2] = (byte)((v >>>  8) & 0xFF);
     d[3] = (byte)((v >>>  0) & 0xFF);
    return d;
  }
  /**
   * Throws unless four bytes fit from start; a 12-byte buffer takes starts 0, 4 and 8.
   */
  private static void writeInt(int value, byte data[], int start) throws RecordStoreException {
    if ((data == null) || (data.length < start + 4))
      throw new RecordStoreException ();
    byte intArr[] = intToBytes (value);
    int counter = 0;
    while (counter < 4) {
      data [start + counter] = intArr [counter];
      counter++;
    }
  }
  /**
   * Copies the four bytes at start and decodes them with readInt; throws when fewer than four
   * remain.
   */
  private static int readIntAt (byte data [], int start)
    throws RecordStoreException {
    if ((data == null) || (data.length < start + 4))
      throw new RecordStoreException ();
    byte intArr[] = new byte [4];
    int counter = 0;
    while (counter < 4) {
      intArr [counter] = data [start + counter];
      counter++;
    }
    return readInt (intArr);
  }
}
