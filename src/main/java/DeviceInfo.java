/*
 * Holds one opponent's Bluetooth device, its name and its tallies, where score counts wins and
 * rank counts losses. setDevice must run first: it stores the device and derives the upper-case
 * address key that resolveFriendlyName falls back to and that the scoreboard matches entries on.
 */
import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class DeviceInfo {
    RemoteDevice remoteDevice;
    DeviceClass deviceClass;
    String playerName;
    String href;
    ServiceRecord serviceRecord;
    boolean nameFromDevice;
    int score;
    int rank;
    String playerKey;

    public DeviceInfo(){
        remoteDevice = null;
        deviceClass = null;
        playerName = null;
        href = null;
        serviceRecord = null;
        nameFromDevice = false;
        score = 0;
        rank = 0;
    }

    public final void setDevice(RemoteDevice d, DeviceClass dc){
        remoteDevice = d; 
        deviceClass = dc;
        if(remoteDevice.getBluetoothAddress() != null)
            playerKey = remoteDevice.getBluetoothAddress().toUpperCase();
    }

    /**
     * Once a real name has been read, later calls return at once; a fallback name leaves
     * nameFromDevice false, so the next call asks the device again.
     */
    public final void resolveFriendlyName(){
        if(nameFromDevice) 
            return;
      
           try{
              playerName = remoteDevice.getFriendlyName(false);
          }catch(Exception e){ playerName = null; }
          if((playerName != null) && (playerName.length() != 0)){
              nameFromDevice = true;
              playerName = playerName.toUpperCase();
          }else if((playerKey != null) && (playerKey.length() != 0)){
              // fall back to the Bluetooth address
              playerName = playerKey;
          }else{ 
              playerName = "UNKNOWN DEVICE";
          }
    }
    
    /**
     * playerName must be set first. Names over 15 characters keep 13 plus an ellipsis, so a
     * 20-character name shows as 16.
     */
    public final String getDisplayName(){
        if(playerName.length() > 15)
            return playerName.substring(0,13) + "...";
        return playerName;
    }
}
