/*
 * Fills an Excel template with values from a JSON object and saves the result as a new workbook.
 * main loads the JSON text and a writable copy of the template, then run handles each sheet in
 * turn. For each sheet, run stores it in the shared static field, collects the child-key prefixes,
 * removes rows whose child placeholders have no matching key, shifts images up, and replaces every
 * {{field}} placeholder. delRows must run before fixImgRow because it sets smallestDelRow and
 * DelRowCount. Placeholders become date, number, text or PNG image cells.
 */
package jexcel;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jxl.CellType;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.CellValue;
import jxl.write.biff.RowsExceededException;

import org.json.JSONException;
import org.json.JSONObject;

public class fillTOExcel {
    /**
     * Sheet being processed, read by every helper; run reassigns it for each sheet.
     */
    static WritableSheet sheet = null;
    /**
     * Prefixes taken from JSON keys such as "b12_price" (giving "b12"), stored with key equal to
     * value so that contains() can test them.
     */
    static Hashtable chdKeysHash = null;
    static Pattern chdVarP = null;
    static Pattern oneVarP = null;
    /**
     * Index of the sheet whose A1 text is printed after writing, so the second sheet.
     */
    static int FileNamesheetNum = 1;
    /**
     * Sentinel reset by delRows; only images on rows strictly below this row are moved up.
     */
    static int smallestDelRow = 9999;
    static int DelRowCount = 0;
    /**
     * Upper bound on the image indexes fixImgRow tries.
     */
    static int maxFixpicNum = 100;
    /**
     * Both image sizes are scaled by this factor, so {{image|3|6}} yields an image 2.88 by 5.76
     * cells.
     */
    static double imgReduceRate = 0.96;
    static double imgStartOffset = 0.01;
    static String oneVarReg = "\\{\\{(.+?)\\}\\}";
    /**
     * Newlines are stripped before this is tested, because "." does not match a line break.
     */
    static String varsCellReg = ".*\\{\\{(.+)\\}\\}.*";
    static String dateTimeReg = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z$";
    static String dateReg = "^\\d{4}-\\d{2}-\\d{2}$";
    /**
     * A decimal point is required: "3.5" becomes a number cell, while "35" stays text.
     */
    static String numReg = "^\\d+[\\.]\\d+$";
    static String chdReg = "([a-z]\\d+)_.+";
    static String chdVarReg = "\\{\\{\\s*([a-z]\\d+)_.+?\\}\\}";
    static String badImgFormatTips = "bad image format or isn't *.png file, please use {{image|1.5|1.2}}";
   

    public static void main( String[] args  ) throws IOException, BiffException
    {

        // Any argument count other than three only prints usage.
        if(args.length != 3) {
            helpTips();
        }else {
            String template = args[0];
            String output = args[1];
            String jsonFile = args[2];
            String json = getJson(jsonFile);
            WritableWorkbook copy = getWriteableWorkbook(template , output);
            run(copy , json);
        }
    }

    private static String getJson(String jsonFile) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(jsonFile));
        StringBuffer sb = new StringBuffer();
        String line;
        try {
            while((line = br.readLine()) != null){
                // Lines are joined without separators, which the JSON parser tolerates except
                // inside multi-line string literals.
                sb.append(line);
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

    private static void run(WritableWorkbook copy, String json) {
        try{
            // A JSONException here skips the remaining sheets, but the workbook is still written
            // and closed below.
            JSONObject modelJson = new JSONObject(json);

            for(int i = 0; i < copy.getSheets().length; ++i){
                sheet = copy.getSheet(i);
                // Recomputed for every sheet from the same JSON.
                chdKeysHash = getChdKeysHash( modelJson );
                delRows( modelJson );
                fixImgRow();
                setALLCells( modelJson );
            }
        }catch(JSONException e1){e1.printStackTrace();}
        try {
            copy.write();
            printFileNameIfExists(copy);
            copy.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriteException e2) {
            e2.printStackTrace();
        }
    }

    private static void printFileNameIfExists(WritableWorkbook copyWorkbook) {
        // Prints only when a second sheet exists, wrapping its A1 text in ||| markers.
        if(copyWorkbook.getSheets().length >= FileNamesheetNum + 1){
            System.out.println("|||" + copyWorkbook.getSheet(FileNamesheetNum).getWritableCell(0,0).getContents() + "|||");
        }
    }

    private static void fixImgRow(){
        // getImage throws past the last image; the empty catch ends each such attempt quietly.
        for(int i=0; i < maxFixpicNum; ++i){
            try {
                WritableImage img = sheet.getImage(i);
                if(img.getRow() > smallestDelRow){
                    // Every image below the first removed row moves up by the total count, e.g.
                    // with rows 4 and 6 removed an image at row 10 goes to row 8.
                    img.setRow(img.getRow() - DelRowCount);
                }
            } catch (Exception e) {}
        }
    }

    private static void delRows(JSONObject modelJson) {
        ArrayList<Integer> rmRowArr = new ArrayList<>();
        int matchCellCount = 0;
        int notMatchCellCount = 0;
        smallestDelRow = 9999;
        chdVarP = Pattern.compile(chdVarReg , Pattern.MULTILINE);
        for(int row=0; row< sheet.getRows(); ++row){
            matchCellCount = 0;
            notMatchCellCount = 0;
            for(int col=0; col< sheet.getColumns(); ++col){
                WritableCell cell = sheet.getWritableCell(col, row);
                // Only label cells holding a placeholder are counted; cells without a child
                // placeholder count as matched in checkMatchChd.
                if(cell.getType() == CellType.LABEL && Pattern.matches(varsCellReg, cell.getContents().replace("\n", ""))){
                    ++matchCellCount;
                    if(!checkMatchChd(cell)){
                        ++notMatchCellCount;
                    }
                }
            }
            if(matchCellCount == 0){continue;}
            // A row is removed only if it has at least one placeholder cell and none of those
            // cells matched a known prefix.
            if(matchCellCount == notMatchCellCount){
                rmRowArr.add(row);
                if(row < smallestDelRow){
                    smallestDelRow = row;
                }
            }
        }
        DelRowCount = rmRowArr.size();
        int removedCount = 0;
        Iterator<Integer> rmRowIt = rmRowArr.iterator();
        while(rmRowIt.hasNext()){
            Integer rmRow = rmRowIt.next();
            // Rows were gathered in ascending order and each removal shifts later rows up, so with
            // rows 3 and 5 queued the second call removes index 4.
            sheet.removeRow(rmRow-removedCount);
            ++removedCount;
        }
    }

    private static Hashtable getChdKeysHash(JSONObject modelJson) {
        Pattern chdP = Pattern.compile(chdReg);
        Iterator keys = modelJson.sortedKeys();
        Hashtable ht = new Hashtable();
        while(keys.hasNext()){
            String key = (String) keys.next();
            Matcher m = chdP.matcher(key);
            // find is unanchored, so a key like "Ab2_c" still yields "b2".
            while (m.find()) {
                String keyPre = m.group(1);
                ht.put(keyPre, keyPre);
            }
        }
        return ht;
    }

    private static void helpTips() {
        System.out.println("java -jar fillToExcel.jar template_path output_path json_file");
        System.out.println("like: ");
        System.out.println("java -jar fillToExcel.jar '/home/user/workspace/bin/file/spreadsheet.xls' 'output.xls' 'jsonfile'");
        System.out.println("it will generate output.xls in your home_path");
        System.out.println("make sure put content attr_hash.to_json into jsonfile");
        System.out.println("-----------------------------------------------------------");
        System.out.println("1name means li1's name, 2name means li2's name");
        System.out.println("we use json {{image|3|6}} in client and {:image => 'image_path'} in server");
    }

    private static void setALLCells(JSONObject modelJson) throws NumberFormatException, JSONException {
        oneVarP = Pattern.compile(oneVarReg , Pattern.MULTILINE);
        for(int row=0; row< sheet.getRows(); ++row){
            for(int col=0; col< sheet.getColumns(); ++col){
                WritableCell cell = sheet.getWritableCell(col, row);
                // String formulas are also filled; the formula is replaced by a plain value cell.
                if((cell.getType() == CellType.LABEL || cell.getType() == CellType.STRING_FORMULA) && Pattern.matches(varsCellReg, cell.getContents().replace("\n", ""))){
                    setOneCell(modelJson,cell);
                }
            }
        }
    }

    private static void setOneCell(JSONObject modelJson, WritableCell cell) throws NumberFormatException, JSONException {
        String cellContent = cell.getContents();
        Matcher m = oneVarP.matcher(cellContent);

        // The word "image" anywhere in the cell switches it to image mode, and only its first
        // placeholder is used.
        if (!cellContent.contains("image")) {

            while (m.find()) {
                String field = m.group(1);
                String val = fetchVal(modelJson, field);
                // The matcher walks the original text, and each value replaces every copy of its
                // placeholder; quoting keeps "$" and "\" in values literal. The exact inner text
                // is quoted, so "{{ name }}" is replaced too, because fetchVal trims the key.
                cellContent = cellContent.replaceAll("\\{\\{" + Pattern.quote(field) + "\\}\\}", Matcher.quoteReplacement(val));
            }
            writeWordsCell(cell, cellContent);
            return ;
        }

        if (m.find()) {
            String[] arr = m.group(1).split("\\|");
            // The placeholder must split into exactly three parts with non-empty sizes, e.g.
            // "image|1.5|1.2" gives JSON key "image", width 1.5 and height 1.2.
            if (arr.length != 3 || arr[1].isEmpty() || arr[2].isEmpty()) {
                writeWordsCell(cell, badImgFormatTips);
            } else {
                // Placeholder text is cleared before the image is laid over the cell.
                writeWordsCell(cell, "");
                try {
                    writeImageCell(cell, Double.parseDouble(arr[1]), Double.parseDouble(arr[2]), fetchVal(modelJson, arr[0]));
                } catch (NumberFormatException e) {
                    writeWordsCell(cell, badImgFormatTips);
                }
            }
        }
    }

    private static boolean checkMatchChd(WritableCell cell) {
        boolean result = true;
        
        Matcher m = chdVarP.matcher(cell.getContents());
        // Only the first child placeholder in the cell decides the result; a cell without one
        // returns true.
        if (m.find()) {
            if (chdKeysHash.contains(m.group(1))){
                 result = true;
            }else{
                 result = false;
            }
        }

        return(result);
    }

    private static String fetchVal(JSONObject modelJson, String field) {
        if ( !modelJson.has( field.trim() ) ){ return "-"; }
        try {
            // org.json's NULL sentinel equals null, so JSON null values also become "-".
            if( modelJson.get( field.trim() ).equals(null) ){ return "-"; }
            return String.valueOf(modelJson.get( field.trim() ));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static void writeImageCell(WritableCell cell, double w, double h, String filePath) {
        File file = new File(filePath);
        // A missing, empty or unreadable file adds no image and reports nothing.
        if (file.exists() && (file.length() > 0)) {
            BufferedImage bufImg = null;
            try {
                bufImg = ImageIO.read(file);
            } catch (Exception e) {}
            if(bufImg != null){
                String path = file.getAbsolutePath();
                File pngFile = file;
                // Files whose path lacks ".png" are re-encoded to a sibling file with the
                // extension swapped, e.g. "/tmp/a.jpg" becomes "/tmp/a.png".
                if(!path.contains(".png")){
                    pngFile = new File(path.substring(0 , path.lastIndexOf('.')+1) + "png");
                    try {
                        ImageIO.write(bufImg, "PNG", pngFile);
                    } catch (IOException e) {}
                }
                if(pngFile.exists() && (pngFile.length() > 0)){
                    // The image is anchored just inside the placeholder cell's top-left corner.
                    sheet.addImage(new WritableImage(cell.getColumn()+imgStartOffset, cell.getRow()+imgStartOffset, w*imgReduceRate, h*imgReduceRate, pngFile));
                }
            }
        }
    }
    
    private static void writeWordsCell(WritableCell cell , String content)
    {
        CellValue data = null;
        int xPos = cell.getColumn();
        int yPos = cell.getRow();
        if(content.matches(dateTimeReg)){
            // The trailing Z is a quoted literal, so the time is read in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date date = null;
            try { date = sdf.parse(content);}
            catch (ParseException e) {e.printStackTrace();}
            data = new DateTime(xPos, yPos, date);
        }else if(content.matches(dateReg)){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try { date = sdf.parse(content);}
            catch (ParseException e) {e.printStackTrace();}
            // After parsing, one day is added, so a value for the 5th is stored as the 6th.
            date.setDate(date.getDate() + 1);
            data = new DateTime(xPos, yPos, date);
        }else if(content.matches(numReg)){
            data = new jxl.write.Number(xPos, yPos, Double.parseDouble(content));
        }else
            data = new Label(xPos, yPos, content);

        // Keeps the template cell's formatting; addCell then replaces the cell at that position.
        data.setCellFormat(cell.getCellFormat());
        try {
            sheet.addCell(data);
        } catch (RowsExceededException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }
    
    private static WritableWorkbook getWriteableWorkbook(String template , String output) throws IOException, BiffException {
        Workbook workbook = Workbook.getWorkbook(new File(template));
        // The template file is only read; the new workbook is created at the output path.
        return Workbook.createWorkbook(new File(output) , workbook);
    }
}
