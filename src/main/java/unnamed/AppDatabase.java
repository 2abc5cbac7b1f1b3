/*
 * Persists feed channels, their items, image URLs keyed by a code, and a user name in MIDP record
 * stores, and also fetches text over HTTP. Channels live in the "dbChannels" store and their items
 * in "dbItems". A channel's record id is kept in its index field and an item's in recordId, and -1
 * in either marks a record not yet written, which saveChannel adds as a new record instead of
 * overwriting one. saveChannel writes a channel and then every item it holds, while loadChannel
 * reads one channel back and attaches the items selected by a filter built from its name. Each
 * method opens and closes its own stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

 public final class AppDatabase {

    public static int version = 70;

   
    /**
     * Returns every channel record as a Channel in StringKeyComparator order, or null when the
     * store has no records or any read throws, so callers must handle null rather than an empty
     * Vector. Each Channel's index is set to its record id, so a later saveChannel overwrites that
     * same record.
     */
    public static Vector loadChannels() {
       RecordStore rs = null;
       RecordEnumeration re = null;
       ByteArrayInputStream bin = null;
       DataInputStream din = null;
       Vector vec = null;
       Channel chan = null;

       try {
          rs = RecordStore.openRecordStore("dbChannels", true );

          if (rs.getNumRecords() < 1) {
             return null;
          }

          re = rs.enumerateRecords(null, new StringKeyComparator(), false );

    
          vec = new Vector();

          int rmsId = 0;

          
  
          while( re.hasNextElement() ) {

             rmsId = re.nextRecordId();
             byte[] rec = rs.getRecord( rmsId );
            
                bin = new ByteArrayInputStream(rec);
                din = new DataInputStream( bin );
            
             
               // Fields are read in a fixed order: id, name, url, maxItems, enabled, description,
               // lastBuild, lastUpdate, lastSize, minUpdate, link, language, sortOrder. Whatever
               // writes these records must follow the same layout, or a read throws and the whole
               // load returns null.
               chan = new Channel();
               chan.index= rmsId;
               chan.id = din.readUTF();
               chan.name = din.readUTF();
               chan.url = din.readUTF();
               chan.maxItems = din.readInt();
               chan.enabled = din.readInt();
               chan.description = din.readUTF();
               chan.lastBuild = din.readUTF();
               chan.lastUpdate = din.readLong();
               chan.lastSize = din.readLong();
               chan.minUpdate = din.readInt();
               chan.link = din.readUTF();
               chan.language = din.readUTF();
               chan.sortOrder = din.readInt();

               System.out.println("Saat load :"+chan.id+", "+chan.name);

               vec.addElement(chan);
            }

           
           
            
          

          re.destroy();
          rs.closeRecordStore();
       } catch (Exception e) {
          e.printStackTrace();
          return null;
       } finally {
          if(rs != null) {
             try { rs.closeRecordStore(); } catch (Exception ignore) {}
          }
       }

       return vec;
    }


    /**
     * Writes the channel record, then each of its items, and returns the channel's record id, or
     * -1 when chan is null or a store operation throws. The same byte streams are shared by
     * toBytes and by every item's serialize, which resets the buffer before each item.
     */
    public static synchronized int saveChannel(Channel chan) {
       ByteArrayOutputStream bout = null;
       DataOutputStream dout = null;
       RecordStore rs = null;
       RecordStore rsItems = null;

       try {
           if (chan == null) {
                return -1;
             }

             bout = new ByteArrayOutputStream();
             dout = new DataOutputStream(bout);
             rs = RecordStore.openRecordStore( "dbChannels", true );

             

             System.out.println("33 save ..Nama: "+(chan.name));
          
             
           
             byte[] rec = chan.toBytes(bout, dout);
         
                 if(chan.index == -1) {
                    

                   System.out.println("33 save ...5a");
                   
                   // An exception from addRecord is swallowed here, leaving chan.index at -1 while
                   // the items below are still written.
                   try{
                       chan.index = rs.addRecord(rec, 0, rec.length);
                    }catch(Exception ex){}

                    
                    System.out.println("33 save .Chanel RMS ID:"+chan.index);
                   
                 } else {
                    

                  System.out.println("33 update ...5c");
                  System.out.println("cHANNEL : "+chan.toString());
                  System.out.println("getRmsId : "+chan.index);
                  System.out.println("data : "+rec);
                  System.out.println("data.length : "+rec.length);

                  // An existing index overwrites that record in place; if that id no longer exists
                  // in the store, setRecord throws and the method returns -1.
                  rs.setRecord(chan.index, rec, 0, rec.length);

                  System.out.println("33 save ...5d");
                  }

             // The channel store is closed before the item store is opened; the finally block
             // closes both again and ignores errors from that second close.
             if (rs != null) {
                rs.closeRecordStore();
             }

             rsItems = RecordStore.openRecordStore( "dbItems", true );

             System.out.println("33 save ...8");

             int noOfItems = chan.getItemCount();

             System.out.println("33 save ...9");

          

             System.out.println("33 save ...10");

             

             for (int i = 0; i < noOfItems; i++) {
                

                FeedItem item = chan.getItem(i);

                byte array[] = item.serialize(bout, dout);

                // A new item takes its record id from addRecord, so saving the same channel
                // objects twice updates their items instead of duplicating them.
                if (item.recordId == -1) {
                   System.out.println("33 save ...11a");
                   item.recordId = rsItems.addRecord(array, 0, array.length);
                   System.out.println("33 save ...11b");
                } else {
                    System.out.println("33 save ...11c");
                   rsItems.setRecord(item.recordId, array, 0, array.length);
                   System.out.println("33 save ...11d");
                }
             }

             if (rsItems != null) {
                System.out.println("33 save ...12");
                rsItems.closeRecordStore();
             }

             System.out.println("33 save ...13");

             return chan.index;

       } catch(Exception e) {
          e.printStackTrace();

          System.out.println("33 save catch, caused : 13a"+e.getMessage());

         
       } finally {
          
          if(rs != null) {
             try { rs.closeRecordStore(); } catch(Exception ignore) {}
          }
          
          if(rsItems != null) {
             try { rsItems.closeRecordStore(); } catch(Exception ignore) {}
          }
          try {
             if (dout != null && bout != null) {
                dout.close();
                bout.close();
             }
          } catch (Exception e) {
             System.out.println(e.getMessage());
             e.printStackTrace();
             return -1;
          }
           System.out.println("33 save finally ...14");
       }

      return -1;
    }


    /**
     * Rewrites one item's record only when recordId is greater than zero; an item never stored
     * (recordId -1) is left unwritten, and every error is ignored.
     */
    public static void saveItem(FeedItem item) {
       ByteArrayOutputStream bout = null;
       DataOutputStream dout = null;
       RecordStore rs = null;

       try {
          if (item == null) {
             return;
          }

          rs = RecordStore.openRecordStore( "dbItems", true );
          bout = new ByteArrayOutputStream();
          dout = new DataOutputStream(bout);

          byte[] rec = item.serialize(bout, dout);

          if (item.recordId > 0) {
             rs.setRecord(item.recordId, rec, 0, rec.length);
          } 

       } catch(Exception e) {
          
       } finally {
          
          if(rs != null) {
             try { rs.closeRecordStore(); } catch(Exception ignore) {}
          }

          try {
             if (dout != null && bout != null) {
                dout.close();
                bout.close();
             }
          } catch (Exception e) {
             return;
          }       
       }
    }
    
/**
 * Rebuilds the channel store from the given list: dropStore deletes "dbChannels", and each channel
 * is then added afresh by saveChannel, so channel record ids are reassigned in list order. Items
 * in "dbItems" keep their ids and are overwritten in place.
 */
public static synchronized void saveChannels(Vector channels) {
    try {
        dropStore("dbChannels");
        Channel channel;

        for (int i=0; i < channels.size(); i++) {
            channel = (Channel)channels.elementAt(i);
            System.out.println("Saat save:"+channel.id);
            // its old record id went with the dropped store
            channel.index = -1;
            saveChannel(channel);
        }
    } catch (Exception e) {
       
    }
 }   
    	
/**
 * Deletes only the channel record; its items stay in "dbItems". Returns false for a null channel,
 * a negative index, a store that does not exist (it is opened without create) or a missing record.
 */
public static boolean deleteChannel(Channel channel){
			 	RecordStore rs=null;
			 	try{
			 		if(channel==null||channel.index<0){
			 		return false;
			 		}
			 		rs=RecordStore.openRecordStore("dbChannels",false);
			 		rs.deleteRecord(channel.index);
			 		return true;
			 	}catch(Exception e){
			 		return false;
			 	}finally{
			 		if(rs!=null){
			 			try{ rs.closeRecordStore(); }catch(Exception ignore){}
			 		}
			 	}
			 }    
    
    /**
     * Returns how many records the store held before deletion, or 0 when it does not exist. The
     * store is closed first because deleteRecordStore refuses a store that is still open.
     */
    private static int dropStore(String storeName) {
        int num = 0;

        try {
           RecordStore rs = RecordStore.openRecordStore(storeName, false);
           num = rs.getNumRecords();
           rs.closeRecordStore();
           RecordStore.deleteRecordStore(storeName);
           return num;
        } catch (Exception e) {
           return num;
        }
     }


 /**
  * Reads the channel whose record id is id, then attaches every item accepted by a
  * KeyRecordFilter2 built from the channel name, in TimestampComparator order. Returns null if the
  * record is missing, if fromBytes returns null, or if any item read throws.
  */
 public static synchronized Channel loadChannel(int id) {
      RecordStore rs = null;

      RecordStore rsItems = null;

      byte[] rec;
      Channel chan;
      RecordEnumeration re;

      int rmsId = 0;

      try {
         rs = RecordStore.openRecordStore("dbChannels", true);
         // The buffer is at least 100 bytes and is reused for the items, growing only when an item
         // is larger. For example, a 60-byte channel record gives a 100-byte buffer, and a later
         // 250-byte item replaces it with a 290-byte one.
         rec = new byte[Math.max(100, rs.getRecordSize(id) + 1)];
         int len = rs.getRecord(id, rec, 0);
         rs.closeRecordStore();

         chan = Channel.fromBytes(rec, len, id);

         if (chan == null) {
            return null;
         }

         rsItems = RecordStore.openRecordStore("dbItems", true);
         re = rsItems.enumerateRecords(new KeyRecordFilter2(chan.name), new TimestampComparator(), false);
         
         FeedItem item;
         int itemSize = 0;

         while( re.hasNextElement() ) {
            rmsId = re.nextRecordId();

            if ((itemSize = rsItems.getRecordSize(rmsId)) > rec.length) {
               rec = new byte[itemSize + 40];
            }

            // getRecord returns this item's length, so deserialize ignores bytes left in the
            // buffer by a longer earlier record.
            item = FeedItem.deserialize(rec, rsItems.getRecord(rmsId, rec, 0), rmsId);
            chan.addItem(item);
         }

         re.destroy();
         rsItems.closeRecordStore();
         

         return chan;
      } catch (Exception e) {
         return null;
      } finally {
        
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception ignore) {}
         }
         
         if (rsItems != null){
             try {
               rsItems.closeRecordStore();
                } catch (Exception ignore) {}   
             }
           }
      }


/**
 * Appends a record holding code and then imgURL; nothing checks for an existing record with the
 * same code, so loadImage may find several. Returns false for a null URL or any store error.
 */
public static boolean saveImage(String imgURL,String code) {
    
	  if (imgURL == null) {
	     return false;
	  }
    
       RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("dbImages",true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeUTF(code);
            dout.writeUTF(imgURL);
            rs.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
            rs.closeRecordStore();
        } catch (Exception e) {
            return false;
        } finally {
            if (rs != null) {
				try{
				rs.closeRecordStore();
				}catch(Exception ignore){}				
			}
        }
        return true;
    }


 /**
  * Scans the records accepted by a KeyRecordFilter built from code and returns the URL (the second
  * string) of the last one enumerated. Returns null when none match or when any step throws.
  */
 public static synchronized String loadImage(String code) {
     RecordStore rs = null;
    RecordEnumeration re= null;
                byte[] rec = null;
                DataInputStream din;
                String s = null;
            try{
                rs = RecordStore.openRecordStore("dbImages",true);
                re = rs.enumerateRecords(new KeyRecordFilter(code),null,false);
        while(re.hasNextElement()) {
            rec = rs.getRecord(re.nextRecordId());
            ByteArrayInputStream bin = new ByteArrayInputStream(rec); 
            din = new DataInputStream(bin);
            din.readUTF();
            s = din.readUTF();
            bin.reset();
           din.close();
			
        }
        re.destroy();
			
         }catch(Exception e){
            return null;
         }
			finally{
				if(rs!=null){
					try{
                    rs.closeRecordStore();
					}catch(Exception ignore){ 
                        return null;
						 }	
                }
			}		
            return s;
    }


/**
 * Reads the whole response body, turning each byte into one char with no charset decoding. With a
 * known length it performs exactly that many reads and skips any that hit end of stream; otherwise
 * it reads until -1. The stream and connection are closed even when reading throws, while a
 * failure in Connector.open propagates to the caller.
 */
public static synchronized String fetchUrlText(String urlString) 
   throws IOException {
   StringBuffer buff = new StringBuffer();
   HttpConnection http = null;
   InputStream istrm = null;
   int ch = 0;
   long len = 0;

   http = (HttpConnection)Connector.open(urlString);

   try {
   istrm = http.openInputStream();

   len = http.getLength();
   
   if (len != -1) {
      // Read the content till end 
      for (int i=0; i<len; i++) 
         if ((ch = istrm.read()) != -1) 
            buff.append((char) ch); 
      
      
   } else {
      // Assuming only ASCII 
      while ((ch = istrm.read()) != -1) {
         istrm.available(); 
         buff.append((char) ch); 
      } 
   }

   } finally {
   if (istrm != null) istrm.close();
   
   http.close();
   }
   
   return buff.toString();
}
    

	/**
	 * Returns the string from the last "rmsUser" record enumerated, or null when the store is
	 * empty or a read fails.
	 */
	public static String loadUserName() {
		String userName = null;
		RecordStore recordStore = null;
		// Grown when a record does not fit
		byte[] buffer = new byte[15];
		int recordSize = 0;

		try {
			recordStore = RecordStore.openRecordStore("rmsUser", true);
			RecordEnumeration enumRec = recordStore.enumerateRecords(null,
					null, false);
			int recordId = 0;

			ByteArrayInputStream bIs = null;
			DataInputStream dIs = null;
			while (enumRec.hasNextElement()) {
				// Checking if the record fits the buffer
				recordId = enumRec.nextRecordId();
				recordSize = recordStore.getRecordSize(recordId);
				if (recordSize > buffer.length) {
					// A 20-byte record, for example, replaces the 15-byte buffer with a 25-byte
					// one.
					buffer = new byte[recordSize + 5];
				}
				// Reading data from rms
				recordStore.getRecord(recordId, buffer, 0);

				// readUTF takes its length from the record's own two-byte prefix, so stale bytes
				// after it in the buffer are never read.
				bIs = new ByteArrayInputStream(buffer, 0, buffer.length);
				dIs = new DataInputStream(bIs);
				userName = dIs.readUTF();
				bIs.close();
				dIs.close();

			}
			enumRec.destroy();

		} catch (Exception e) {

			return null;
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ignore) {
					return null;
				}
			}
		}

		return userName;
	}

	/**
	 * Builds a text report of record counts, store sizes and heap use, in kilobytes by integer
	 * division: stores of 3000 and 2500 bytes report 5kb used. Available space is the smaller of
	 * the two stores' free space. Both stores are created if absent, and any failure yields the
	 * fixed fallback text.
	 */
	public static String getDatabaseStats() {
		int totalSize = 0;

		try {
			RecordStore channels = RecordStore.openRecordStore("dbChannels",
					true);
			RecordStore items = RecordStore.openRecordStore("dbItems", true);

			totalSize = channels.getSize() + items.getSize();

			String database = "Database" + "\n  " + channels.getNumRecords()
					+ " feeds" + "\n  " + items.getNumRecords() + " items";
			database += "\n  Used: " + (totalSize / 1024) + "kb";
			database += "\n  Availiable: "
					+ (Math.min(channels.getSizeAvailable(), items
							.getSizeAvailable()) / 1024) + "kb";

			String memory = "\nMemory" + "\n  Used: "
					+ ((Runtime.getRuntime().totalMemory() - Runtime
							.getRuntime().freeMemory()) / 1024) + "kb";
			memory += "\n  Availiable: "
					+ (Runtime.getRuntime().freeMemory() / 1024) + "kb";

			channels.closeRecordStore();
			items.closeRecordStore();

			return database + memory;
		} catch (RecordStoreNotFoundException e) {
			return "Used: " + 0 + "b" + "\nAvailiable:?b";
		} catch (Exception e) {
			return "Used: " + 0 + "b" + "\nAvailiable:?b";
		}
	}

}
