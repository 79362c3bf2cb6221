/*
 * Parses Motorola S-record text into blocks of contiguous bytes. The constructor reads line by
 * line and verifies each record's checksum. It appends the data of S3 records, which carry 32-bit
 * addresses, to the last DataBlock when the address follows on from it, and otherwise starts a new
 * block. Other record types are checked, then ignored, and getBlocks returns the live list.
 */
package com.pelderen.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ParserS19{
    
    
    List<DataBlock> mBlocks = new ArrayList<DataBlock>();
    
    public ParserS19(InputStream i_stream) throws IOException{
        
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(i_stream));

        String line;
        
        while( (line=bufferedReader.readLine()) != null){
            
            if(line.length() <= 0) continue;
            
            RecordType type = RecordType.getFromString(line.substring(0, 2));
            // The count covers address, data and checksum bytes, so result holds all of them and
            // its last entry is the checksum.
            int data_length = Integer.parseInt(line.substring(2, 4), 16);
            
            byte[] result = new byte[data_length];         
                        
            // The count plus every byte, checksum included, must give 0xFF in the low byte.
            // Example: count 06, address 00 00 10 00 and data AB sum to 0xC1, so the checksum is
            // 0x3E and the total is 0xFF.
            int checkSum = data_length;
            for(int i=0;i<data_length;i++){
                String strByte = line.substring(4+i*2, 4+i*2+2);
                
                int b = Integer.parseInt(strByte, 16);
                result[i] = (byte) b;
                checkSum += b & 0xFF;
            }
            
            if((checkSum & 0xFF) != 0xFF)
                throw new IOException("Checksum error");
            
            System.out.println("Found record " + type);
            switch (type) {
                
                case DATA_SEQUENCE_32:
                    long start_address = 0;
                                       
                    // The first four bytes form the address big-endian, and the long cast keeps
                    // the top byte's shift in long arithmetic.
                    start_address = Converter.getU8(result[3]);
                    start_address += Converter.getU8(result[2]) << 8;
                    start_address += Converter.getU8(result[1]) << 16;
                    start_address += (long)Converter.getU8(result[0]) << 24;
                    
                    DataBlock currentBlock = null;
                    if(mBlocks.size() <= 0){
                        currentBlock = new DataBlock();
                        currentBlock.mStartAddress = start_address;
                        mBlocks.add(currentBlock);
                    }else{
                        currentBlock = mBlocks.get(mBlocks.size()-1);
                    }
                    
                    // Example: a block at 0x1000 holding 16 bytes continues with a record at
                    // 0x1010, while one at 0x2000, or one repeating 0x1000, starts a new block. A
                    // freshly created first block always passes.
                    if(currentBlock.mStartAddress + currentBlock.mArray.size() != start_address){
                        currentBlock = new DataBlock();
                        currentBlock.mStartAddress = start_address;
                        mBlocks.add(currentBlock);
                    }

                    // Skips the four address bytes and stops before the checksum, so a count of 06
                    // adds one data byte.
                    for(int i=4;i<(data_length-1);i++){                        
                        currentBlock.mArray.add(result[i]);
                    }
                    break;
    
                default:
                    break;
            }            
        }
        
        bufferedReader.close();
        i_stream.close();
    }
    
    public List<DataBlock> getBlocks(){
        return mBlocks;
    }
    
    private enum RecordType {
        
        BLOCK_HEADER("S0"),
        DATA_SEQUENCE_16("S1"),
        DATA_SEQUENCE_24("S2"),
        DATA_SEQUENCE_32("S3"),
        RECORD_COUNT_2B("S5"),
        RECORD_COUNT_3B("S6"),
        END_OF_BLOCK_1("S7"),
        END_OF_BLOCK_2("S8"),
        END_OF_BLOCK_3("S9"),
        UNDEFINED("");
        
        private String mString;
        
        RecordType(String i_string){
            this.mString = i_string;
        }
        
        /**
         * Matches case-insensitively, so "s3" works too, and any unmatched prefix gives UNDEFINED,
         * which the switch ignores.
         */
        public static RecordType getFromString(String i_string){
            for(RecordType rt : values()){
                if(rt.mString.compareToIgnoreCase(i_string) == 0)
                    return rt;
            }
            
            return RecordType.UNDEFINED;
        }
    }
    
    public class DataBlock{        
        long mStartAddress = -1;        
        long mCurrentAddress = -1;
        
        /**
         * Bytes in address order from mStartAddress. getArray exposes this list itself, while
         * getByteArray copies it.
         */
        List<Byte> mArray = new ArrayList<Byte>();
        
        public long getStartAddress(){
            return mStartAddress;
        }
        
        public List<Byte> getArray(){
            return mArray;
        }
        
        public byte[] getByteArray(){
            byte[] res = new byte[mArray.size()];
            
            for(int i=0;i<res.length;i++){
                res[i] = mArray.get(i);
            }
            
            return res;
        }
        
        public int getLength(){
            return mArray.size();
        }
    }
}
