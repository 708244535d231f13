/*
 * Turns a received byte buffer into a Hashtable. ProtocolReader builds a node tree whose root must
 * have id 9, and the root's first child holds a session descriptor followed by transactions.
 * Session fields go into the outer table, and each transaction becomes its own Hashtable with a
 * "cmd" key chosen from its command node's page and id. These tables are collected in order in a
 * Vector stored under "trans". Both fields are shared working state that parse resets, so calls on
 * one instance rely on running one at a time.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Odparsowuje wiadomości odebrane od serwera.
 */

public final class MessageParser {
        
        private Hashtable transaction;
        private Hashtable result; 
        
        /**
         * Only the tag id is checked, not its page. Child 0 gives SessionType, and a second child,
         * when present, gives SessionID.
         */
        private void readSessionDescriptor(ProtocolNode node) throws ParseException {
            if (node.tag.id != 46) {
                throw new ParseException("spodziewaliśmy się SessionDescriptor");
            } 
            result.put("SessionType", node.getChild(0).value);
            if (node.getChildren().length > 1) {
                result.put("SessionID", node.getChild(1).value);
            }
        }

        /**
         * A page 0 id 42 status node carries the code in child 0 and the text in child 1, and a
         * page 0 id 27 node gives the MessageID. A repeated tag overwrites the earlier entry.
         */
        private void parseSendMessageResponse(ProtocolNode node) throws ParseException {
            transaction.put("cmd","sendMessageResponse");
            ProtocolNode[] children=node.getChildren();
            for(int i=0;i<children.length;i++) {
                if (children[i].tag.page == 0 && children[i].tag.id == 42) {
                    transaction.put("StatusCode",children[i].getChild(0).value);
                    transaction.put("StatusText",children[i].getChild(1).value);
                } else if (children[i].tag.page == 0 && children[i].tag.id == 27) {
                    transaction.put("MessageID",children[i].value);
                }
            }
            //jako cmd wybieramy sendMessageResponse
        }
        
        private void parseNewMessage(ProtocolNode node) throws ParseException {
            transaction.put("cmd","newMessage");
            ProtocolNode[] children=node.getChildren();
            for(int i=0;i<children.length;i++) {
                // The sender's UserID sits two levels below its page 0 id 44 node, while the
                // message body comes from the page 0 id 13 node outside this block.
                if (children[i].tag.page == 6 && children[i].tag.id == 19) {
                    ProtocolNode[] subChildren=children[i].getChildren();
                    for(int j=0;j<subChildren.length;j++) {
                        if (subChildren[j].tag.page == 0 && subChildren[j].tag.id == 27) {
                            transaction.put("MessageID",subChildren[j].value);
                        }  else if (subChildren[j].tag.page == 0 && subChildren[j].tag.id == 44) {
                            transaction.put("UserID",subChildren[j].getChild(0).getChild(0).value);
                        }
                    }
                } else if (children[i].tag.page == 0 && children[i].tag.id == 13) {
                    transaction.put("ContentData",children[i].value);
                }
            }            
            //jako cmd wybieramy newMessage
        }
        
        /**
         * Stores the status code and text, the new session id, the keep-alive time, the digest
         * schema and the nonce, each only when its tag appears.
         */
        private void parseLoginResponse(ProtocolNode node) throws ParseException {
            transaction.put("cmd","loginResponse");
            ProtocolNode[] children=node.getChildren();
            for(int i=0;i<children.length;i++) {
                if (children[i].tag.page == 0 && children[i].tag.id == 42) {
                    transaction.put("StatusCode",children[i].getChild(0).value);
                    transaction.put("StatusText",children[i].getChild(1).value);
                } else if (children[i].tag.page == 0 && children[i].tag.id == 47) {
                    transaction.put("New-SessionID",children[i].value);
                } else if (children[i].tag.page == 1 && children[i].tag.id == 28) {
                    transaction.put("KeepAliveTime",children[i].value);
                } else if (children[i].tag.page == 1 && children[i].tag.id == 15) {
                    transaction.put("DigestSchema",children[i].value);
                } else if (children[i].tag.page == 1 && children[i].tag.id == 32) {
                    transaction.put("Nonce",children[i].value);
                }
            }
            //jako cmd wybieramy loginResponse
        }

        private void parseStatus(ProtocolNode node) {
            transaction.put("cmd","status");
            ProtocolNode[] children=node.getChildren();
            for(int i=0;i<children.length;i++) {
                if (children[i].tag.page == 0 && children[i].tag.id == 42) {
                    transaction.put("StatusCode",children[i].getChild(0).value);
                }
            }
            /*Komunikat ten zawiera jedynie numer statusu.*/
        }

        /**
         * Presences holds the number of child presences as a decimal string, and each per-presence
         * key gets the presence index appended; for example, the third presence's user id is
         * stored under "UserID2". Each property takes its value from child 1. Only UserStatusText
         * is checked for null first, since Hashtable.put throws on a null value, and parse turns
         * that into a ParseException.
         */
        private void parsePresenceNotification(ProtocolNode node) {
            transaction.put("cmd","presenceNotificationRequest");
            transaction.put("Presences",""+node.getChildren().length);
            for(int i=0;i<node.getChildren().length;i++) {
                 ProtocolNode[] children=node.getChild(i).getChildren();
                 for(int j=0;j<children.length;j++) {
                      if (children[j].tag.page == 0 && children[j].tag.id == 58) {
                          transaction.put("UserID"+i,children[j].value);
                      } else if (children[j].tag.page == 0 && children[j].tag.id == 35) {
                          ProtocolNode[] subChildren=children[j].getChildren();
                          for(int k=0;k<subChildren.length;k++) {
                              if(subChildren[k].tag.id == 33 
                                                    && subChildren[k].tag.page == 5) {
                                  transaction.put("OnlineStatus"+i,subChildren[k].getChild(1).value);
                              } else if(subChildren[k].tag.id == 46 
                                                        && subChildren[k].tag.page == 5) {
                                  transaction.put("UserAvailability"+i,subChildren[k].getChild(1).value);
                              } else if(subChildren[k].tag.id == 43 
                                                        && subChildren[k].tag.page == 5
                                                        && subChildren[k].getChild(1).value!=null) {
                                  transaction.put("UserStatusText"+i,subChildren[k].getChild(1).value);   
                              } else if(subChildren[k].tag.id == 8 
                                                        && subChildren[k].tag.page == 5) {
                                  transaction.put("Alias"+i,subChildren[k].getChild(1).value);                                  
                              }
                          }
                      }
                 }
            }
            /*
            Presences: ilość elementów Presence
            */
        }

        private void parseDisconnect(ProtocolNode node) {
            transaction.put("cmd","disconnect");
            ProtocolNode[] children=node.getChildren();
            for(int i=0;i<children.length;i++) {
                if (children[i].tag.page == 0 && children[i].tag.id == 42) {
                    transaction.put("StatusCode",children[i].getChild(0).value);
                }
            }
            /*Status kod rozłączenia*/
            /*jako cmd wybieramy disconnect*/
        }

        private void parseListManageResponse(ProtocolNode node) throws ParseException {
            // The cmd value is spelled "listManageReponse" here, and code reading the table has to
            // match that exact string.
            transaction.put("cmd","listManageReponse");
            ProtocolNode[] children=node.getChildren();
            for(int i=0;i<children.length;i++) {
                if(children[i].tag.page==0 && children[i].tag.id==42) {
                    transaction.put("StatusCode",children[i].getChild(0).value);
                    if(children[i].getChild(1)!=null)
                        transaction.put("StatusText",children[i].getChild(1).value);
                } else if(children[i].tag.page==0 && children[i].tag.id == 31){
                    // NickList becomes a Vector with one Hashtable per child: UserID comes from
                    // child 1, and Name from child 0 only when its value is non-null.
                    Vector nicks=new Vector();
                    ProtocolNode[] subChildren=children[i].getChildren();
                    for(int j=0;j<subChildren.length;j++) {
                        Hashtable nick=new Hashtable();
                        if(subChildren[j].getChild(0).value!=null) {
                            nick.put("Name",subChildren[j].getChild(0).value);
                        }
                            nick.put("UserID",subChildren[j].getChild(1).value);
                        nicks.addElement(nick);
                    }
                    transaction.put("NickList",nicks);
                }
            }
            /*
               NickList: lista pseudonimów (Name, UserID).
               StatusText: opcjonalny tekst statusu
            */
        }

    /**
     * Child 0 holds the transaction mode and an optional transaction id, and the first grandchild
     * under child 1 is the command node that the id and page pair dispatches on. Any unmatched
     * pair yields cmd "unknown", with tagNum and tagPage as decimal strings.
     */
    private void parseTransaction(ProtocolNode node) throws ParseException {
        transaction.put("TransactionMode",node.getChild(0).getChild(0).value);
        if (node.getChild(0).getChildren().length > 1) {
            transaction.put("TransactionID",node.getChild(0).getChild(1).value);
        }
        ProtocolNode transactionNode = node.getChild(1).getChild(0);
        ProtocolTag tag = transactionNode.tag;
        if (tag.id == 30 && tag.page == 1) {
            parseLoginResponse(transactionNode);
        } else if (tag.id == 24 && tag.page == 6) {
            parseSendMessageResponse(transactionNode);
        } else if (tag.id == 49 && tag.page == 0) {
            parseStatus(transactionNode);
        } else if (tag.id == 21 && tag.page == 6) {
            parseNewMessage(transactionNode);
        } else if (tag.id == 16 && tag.page == 1) {
            parseDisconnect(transactionNode);
        } else if (tag.id == 27 && tag.page == 4) {
            parsePresenceNotification(transactionNode);
        } else if (tag.id == 23 && tag.page == 4) {
            parseListManageResponse(transactionNode);
        } else {
            transaction.put("cmd","unknown");
            transaction.put("tagNum",(new Integer(tag.id)).toString());
            transaction.put("tagPage",(new Integer(tag.page)).toString());
        }
    }

    /**
     * Every exception, including index or null errors from a malformed tree, is rethrown as a
     * ParseException that carries only the original message. The returned table is the result
     * field, which the next call replaces with a new one.
     */
    public final Hashtable parse(byte[] b) throws ParseException {
        try {
            result = new Hashtable();
            ProtocolReader reader = new ProtocolReader(b);
            ProtocolNode root;
            root = reader.readRoot();
            if (root.tag.id != 9) {
                throw new ParseException("no begin tag");
            }
            readSessionDescriptor(root.getChild(0).getChild(0));
            // pierwszy element to SessionDescriptor, dalej transakcje
            ProtocolNode[] transactions = root.getChild(0).getChildren();
            Vector transVector = new Vector();
            // The loop starts at 1 because child 0 is the session descriptor, and a new
            // transaction table is created before each parse so that entries never carry over.
            for (int i = 1; i < transactions.length; i++){
            	transaction=new Hashtable();
            	parseTransaction(transactions[i]);
            	transVector.addElement(transaction);
            }
            result.put("trans", transVector);
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }
        return result;
    }
}
