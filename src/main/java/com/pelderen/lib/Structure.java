package com.pelderen.lib;

/**
 * Utility base class for structures
 */
public abstract class Structure {
  /**
   * Get the array length
   */
  public abstract int getArrayLength();
  /**
   * Set the field values from the array at the specified position
   */
  public abstract void setFieldsFromArray(byte[] bArray, Offset offsetStart);
  /**
   * Set the field values from the array at the specified position
   */
  public void setFieldsFromArray(byte[] bArray, int iOffset) {
    setFieldsFromArray(bArray, new Offset(iOffset));
  }
  /**
   * Set the array values from the given field at the specified offset
   */
  public abstract void setArrayFromField(byte[] bArray, Offset offsetStart);
  /**
   * Set the array values from the given field at the specified offset
   */
  public void setArrayFromFields(byte[] bArray, int iOffset) {
    setArrayFromField(bArray, new Offset(iOffset));
  }

  /**
   * Set the field values from the big endian uint16 array
   */
  public void setFieldsFromBigEndianUint16Array(int[] iArray,
    int iOffset) {
    // Words are taken from iArray[0] on, high byte first, so 0x1234 becomes 0x12, 0x34. For an odd
    // length, only the high byte of the last word is used.
    byte[] bArray = new byte[this.getArrayLength()];
    for (int iIdx = 0; iIdx < bArray.length; iIdx++) {
      if ((iIdx % 2) == 0) {
        bArray[iIdx] = (byte)(iArray[iIdx / 2] >> 8);
      } else {
        bArray[iIdx] = (byte)(iArray[iIdx / 2]);
      }
    }
    setFieldsFromArray(bArray, 0);
  }

  /**
   * Set the field values from the little endian uint16 array
   */
  public void setFieldsFromLittleEndianUint16Array(int[] iArray,
    int iOffset) {
    // Words are taken low byte first, so 0x1234 becomes 0x34, 0x12. For an odd length, only the
    // low byte of the last word is used.
    byte[] bArray = new byte[this.getArrayLength()];
    for (int iIdx = 0; iIdx < bArray.length; iIdx++) {
      if ((iIdx % 2) == 0) {
        bArray[iIdx] = (byte)(iArray[iIdx / 2]);
      } else {
        bArray[iIdx] = (byte)(iArray[iIdx / 2] >> 8);
      }
    }
    setFieldsFromArray(bArray, 0);
  }

  /**
   * Get the array values from the fields
   */
  public byte[] toByteArray() {
    byte[] bArray = new byte[this.getArrayLength()];
    setArrayFromFields(bArray, 0);
    return bArray;
  }

  /**
   * Get the big endian uint16 array values from the fields 
   */
  public int[] toBigEndianUint16Array() {
    byte[] bArray = new byte[this.getArrayLength()];
    setArrayFromFields(bArray, 0);
    // The word count rounds up. A 5-byte structure gives 3 words, and its last byte 0xAB becomes
    // 0xAB00.
    int iArray[] = new int[(bArray.length + 1) / 2];
    int iSrc = 0;
    for (int iDest = 0; iDest < iArray.length; iDest++) {
      iArray[iDest] = 0;
      iArray[iDest] += ((int)bArray[iSrc++] & 0xFF) << 8;
      if (iSrc < bArray.length) {
        iArray[iDest] += ((int)bArray[iSrc++] & 0xFF);
      }
    }
    return iArray;
  }

  /**
   * Get the little endian uint16 array values from the fields 
   */
  public int[] toLittleEndianUint16Array() {
    byte[] bArray = new byte[this.getArrayLength()];
    setArrayFromFields(bArray, 0);
    // The word count rounds up. With an odd length the last byte fills the low half, so 0xAB
    // becomes 0x00AB.
    int iArray[] = new int[(bArray.length + 1) / 2];
    int iSrc = 0;
    for (int iDest = 0; iDest < iArray.length; iDest++) {
      iArray[iDest] = 0;
      iArray[iDest] += ((int)bArray[iSrc++] & 0xFF);
      if (iSrc < bArray.length) {
        iArray[iDest] += ((int)bArray[iSrc++] & 0xFF) << 8;
      }
    }
    return iArray;
  }
  
}

/* End of 'Structure' */
