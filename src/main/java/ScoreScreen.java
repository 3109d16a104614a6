/*
 * Shows and keeps a scoreboard of opponents, one DeviceInfo per device key. The constructor loads
 * the list from record 1 of the "results" record store. addScore picks or adds the current
 * opponent and re-sorts by name, and updateScore bumps that entry's tally and writes the whole
 * list back in the same format. drawScoreboard paints the page, scaling every position to the
 * title image that onShow loads, so that image must exist before any drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreScreen extends Widget{

    /**
     * Entries in display order, kept sorted by addScore; selectedIndex and scrollOffset index into
     * it.
     */
    Vector      scores;
    /**
     * The entry updateScore changes; null until addScore runs.
     */
    DeviceInfo  currentScore;
    private int selectedIndex;
    RecordStore recordStore;
    private Image titleImage;
    private Image scrollArrow;
    private Image downArrowImage;
    private int   scrollOffset;

    public ScoreScreen(HockeyCanvas canvas){
        super(canvas);
        scores = new Vector();
        selectedIndex = 0;
        currentScore = null;
        scrollOffset = 0;
        downArrowImage = ResourceHelper.loadImage("downArrowScore");
        scrollArrow = ResourceHelper.rotateImage(downArrowImage, Sprite.TRANS_ROT180);
        try {
            // Opened with create set, so on a first run the store is empty and the constructor
            // returns with an empty list.
            recordStore = RecordStore.openRecordStore("results", true);
            if(recordStore.getNumRecords() <= 0)
                return;
            // Record layout is an int count, then for each entry the key and name as UTF strings
            // and the win and loss ints, matching updateScore. A read failure keeps the entries
            // read so far.
            DataInputStream rs = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            try{
                int numScores = rs.readInt();
                for(int i = 0; i < numScores; i++){
                    DeviceInfo s = new DeviceInfo();
                    s.playerKey = rs.readUTF();
                    s.playerName = rs.readUTF();
                    s.score = rs.readInt(); 
                    s.rank = rs.readInt(); 
                    // Entries with zero wins and zero losses are not loaded.
                    if((s.score == 0) && (s.rank == 0))
                        continue;
                    scores.addElement(s);
                }
                rs.close();
            }catch(IOException e) {
            }
        } catch (RecordStoreException e1) {
        }
    }

    protected final void onShow(){
        titleImage = ResourceHelper.loadImage("score");
        drawScoreboard();
    }

    protected final void activate(Widget from){
        drawScoreboard();
    }

    /**
     * The right soft key returns to the parent and drops the title image, which onShow loads
     * again. Up and down wrap around: with three entries, DOWN from 2 goes to 0 and UP from 0 goes
     * to 2, while an empty list keeps the selection at 0.
     */
    public final void onKey(int key, int action){
        if(key == canvas.rightSoftKey){
            titleImage = null;
            parent.activate(this);
            return;
        }
        if(action != Canvas.DOWN && action != Canvas.UP)
            return;
        switch (action){
        case Canvas.DOWN:
            selectedIndex++;
            if(selectedIndex >= scores.size())
                selectedIndex = 0;
            break;
        case Canvas.UP:
            selectedIndex--;
            if(selectedIndex < 0)
                selectedIndex = Math.max(scores.size() - 1, 0);
            break;
        }
        drawScoreboard();
    }

    /**
     * Matches on playerKey, which must be non-null. A known key reuses the stored entry so its
     * tallies survive, taking the new name only if it came from the device; otherwise the new
     * object is appended. Either way it becomes currentScore.
     */
    public final void addScore(DeviceInfo deviceInfo){
        boolean found = false;
        for(int i = 0; i < scores.size() ; i++){
            DeviceInfo existing = (DeviceInfo)scores.elementAt(i); 
            if(deviceInfo.playerKey.equals(existing.playerKey)){
                if(deviceInfo.nameFromDevice)
                    existing.playerName = deviceInfo.playerName;
                currentScore = existing;
                found = true;
                break;
            }
        }
        if(!found){
            scores.addElement(deviceInfo);
            currentScore = deviceInfo;
        }
        // sort by player name, entries without a name first
        for(int j = 0; j < scores.size() - 1; j++){
            DeviceInfo first = (DeviceInfo)scores.elementAt(j);
            for(int i1 = j + 1; i1 < scores.size() ; i1++){
                DeviceInfo second = (DeviceInfo)scores.elementAt(i1);
                boolean ahead = false;
                if(first.playerName != null){
                    if(second.playerName == null)
                        ahead = true;
                    else if(first.playerName.compareTo(second.playerName) > 0)
                        ahead = true;
                }
                if(ahead){
                    scores.setElementAt(second, j);
                    scores.setElementAt(first, i1);
                    // After a swap, j-- together with the loop's j++ rescans the same position
                    // with its new occupant. For [B, A], B and A swap to give [A, B], then
                    // position 0 is checked again and nothing moves. Order follows
                    // String.compareTo, that is, character codes.
                    j--;
                    break;
                }
            }
        }
    }

    // records a won or lost match against the current opponent and saves the whole list
    public final void updateScore(boolean won){
        // currentScore must already be set by addScore.
        if(won)
            currentScore.score++;
        else
            currentScore.rank++;
        try{
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream ws = new DataOutputStream(bytes);
            ws.writeInt(scores.size());
            for(int i = 0; i < scores.size(); i++){
                DeviceInfo s = (DeviceInfo)scores.elementAt(i);
                ws.writeUTF(s.playerKey);
                ws.writeUTF(s.playerName);
                ws.writeInt(s.score);
                ws.writeInt(s.rank);
            }
            byte[] data = bytes.toByteArray();
            // An empty store gets its first record, which takes id 1, the id the constructor reads
            // and later saves overwrite. Failures are ignored, and the in-memory tally keeps its
            // change.
            if(recordStore.getNumRecords() <= 0)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
        }catch(Exception e){
        }
    }

    /**
     * Repaints the whole page. Design positions are scaled to the title image and offset from its
     * centred corner, the table lies between the two white lines, and arrows above and below it
     * show that rows are hidden.
     */
    private void drawScoreboard(){
        canvas.graphics.setColor(0x570000);
        canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int topY = ((canvas.getHeight() - titleImage.getHeight()) / 2);
        int leftX = (canvas.getWidth() - titleImage.getWidth()) / 2;
        canvas.graphics.drawImage(titleImage, leftX, topY, Graphics.TOP | Graphics.LEFT); 
        WrappedText resultText = canvas.getTitleFont().layout(ResourceHelper.getString(145));
        resultText.wrap(canvas.getWidth(), canvas.getWidth(), 0, 1);
        // The title text ends just above the image, clamped to the screen top.
        int t = (topY - resultText.totalHeight);
        if(t < 0)
            t = 0;
        resultText.draw(canvas.getWidth() / 2, t, canvas.graphics);
        resultText = canvas.getFooterFont().layout(ResourceHelper.getString(177));
        
        int labelOffset = scaleHeight(38);
        int labelY = topY + labelOffset;
        int labelHalfHeight = resultText.totalHeight / 2;
        int x = HockeyCanvas.scaleWidth(85);
        // The footer label is centred on x horizontally and on labelY vertically.
        resultText.draw(x - resultText.maxLineWidth / 2, labelY - labelHalfHeight, canvas.graphics);

        int scoreTableTopOffset = scaleHeight(80);
        int scoreTableBottomOffset = scaleHeight(268);
        leftX += scaleWidth(16);
        
        int scoreTableWidth = scaleWidth(210);
        int rowY = topY + scoreTableTopOffset;
        canvas.graphics.setColor(0xffffff);
        canvas.graphics.drawLine(leftX, rowY, leftX + scoreTableWidth, rowY);
        canvas.graphics.drawLine(leftX, topY + scoreTableBottomOffset, leftX + scoreTableWidth, topY + scoreTableBottomOffset);

        rowY += 4;
        if(scores.size() > 0){
            int scoreTableHeight = (scoreTableBottomOffset - scoreTableTopOffset) - 10;
            DeviceInfo item = null;
            WrappedText nameText = canvas.getFooterFont().layout("0");
            
            int rowHeight = nameText.lineHeight + 5;
            // Rows per page is the table's inner height over the row height, capped at the list
            // size so the row loop stays inside the vector.
            int numItemsPerPage = scoreTableHeight / rowHeight;
            if(numItemsPerPage > scores.size())
                numItemsPerPage = scores.size();
            // keep the selected row on the visible page
            if(scrollOffset > selectedIndex){
                scrollOffset = selectedIndex;
            }else if((scrollOffset + numItemsPerPage) - 1 < selectedIndex){
                // Example: 5 rows per page, scrollOffset 0 and selectedIndex 7 give 0 + 5 - 1 = 4
                // < 7, so scrollOffset becomes 3 and rows 3 to 7 show.
                scrollOffset = (selectedIndex - numItemsPerPage) + 1;
            }
            if(scrollOffset > 0)
                canvas.graphics.drawImage(scrollArrow, canvas.getWidth() / 2, topY + scoreTableTopOffset - 3, Graphics.BOTTOM | Graphics.HCENTER);
            
            int w = scaleWidth(33);
            // The name column gets the table width less two columns of w, one for score and one
            // for rank.
            scoreTableWidth -= w << 1;
            
            for(int i = scrollOffset; i < (scrollOffset + numItemsPerPage); i++ ){
                item = (DeviceInfo)scores.elementAt(i);
                rowY += drawRow(item, i == selectedIndex, leftX, rowY, scoreTableWidth, w);
            }
            if((scrollOffset + numItemsPerPage) < scores.size() )
                canvas.graphics.drawImage(downArrowImage, canvas.getWidth() / 2, topY + scoreTableBottomOffset + 3, Graphics.TOP | Graphics.HCENTER);
        }
        canvas.drawLabel(132, 1, 0xFF5500);
        canvas.flushScreen();
    }

    // Draws one row (name, score, rank) and returns how far the next row goes down.
    private int drawRow(DeviceInfo item, boolean selected, int x, int y, int nameWidth, int columnWidth){
        Graphics g = canvas.graphics;
        WrappedText scoreText = canvas.getFooterFont().layout(String.valueOf(item.score));
        int height = scoreText.lineHeight + 2;
        WrappedText nameText = canvas.getNameFont().layout(item.playerName);
        g.setColor(15650755);
        g.drawRect(x, y, nameWidth - 1, height);
        if(selected)
            g.setColor(15168315);
        else
            g.setColor(13059092);
        g.fillRect(x + 1, y + 1, nameWidth - 2, height - 1);
        if(nameText.maxLineWidth > nameWidth - 6){
            // shorten the name so it fits with a trailing ellipsis
            int charWidth = canvas.getNameFont().layout("O").maxLineWidth;
            WrappedText dots = canvas.getNameFont().layout("...");
            // The width of "O" serves as the width of every character: with nameWidth 120, an
            // ellipsis 9 wide and "O" 7 wide, (120 - 6 - 9) / 7 = 15 characters are kept.
            int chars = (nameWidth - 6 - dots.maxLineWidth) / charWidth;
            String s = item.playerName.substring(0, chars) + "...";
            nameText = canvas.getNameFont().layout(s);
        }
        nameText.draw(x + 6, y + 1 + (height - 1 - nameText.lineHeight) / 2, canvas.graphics);
        g.setColor(15592673);
        // The score box starts 3 pixels right of the name box; numbers sit right-aligned 6 pixels
        // inside their column.
        int scoreX = x + (nameWidth + 3);
        g.drawRect(scoreX, y, columnWidth - 4, height);
        if(selected)
            g.setColor(9490225);
        else
            g.setColor(7183397);
        g.fillRect(scoreX + 1, y + 1, columnWidth - 5, height - 1);
        scoreText.draw(scoreX + columnWidth - scoreText.maxLineWidth - 6, y + 2, g);
        int rankX = scoreX + (columnWidth + 1);
        g.setColor(15983839);
        g.drawRect(rankX, y, columnWidth - 4, height);
        g.setColor(12713984);
        if(selected)
            g.setColor(14352384);
        else
            g.setColor(12713984);
        g.fillRect(rankX + 1, y + 1, columnWidth - 5, height - 1);
        WrappedText rankText = canvas.getFooterFont().layout(String.valueOf(item.rank));
        rankText.draw(rankX + columnWidth - rankText.maxLineWidth - 6, y + 2, g);
        // Leaves a 5 pixel gap below the box.
        return height + 5;
    }
    
    // scales a height given for a 300 pixel high title image, rounded
    private int scaleHeight(int y)
    {
        // A remainder of 150 or less rounds down: with a 250 pixel image, 38 * 250 = 9500, and
        // 9500 / 300 = 31 remainder 200, which is over 150, giving 32.
        int scaled = (y * titleImage.getHeight()) / 300;
        if((y * titleImage.getHeight()) % 300 > 150)
            scaled++;
        return scaled;
    }
    // scales a width given for a 240 pixel wide title image, rounded
    private int scaleWidth(int x){
        // With a 180 pixel image, 16 * 180 = 2880, and 2880 / 240 = 12 remainder 0, giving 12.
        int scaled = (x * titleImage.getWidth()) / 240;
        if((x * titleImage.getWidth()) % 240 > 120)
            scaled++;
        return scaled;   
    }
}
