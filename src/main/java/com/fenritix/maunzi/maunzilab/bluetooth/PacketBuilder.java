/*
 * Builds command packets as lowercase hex strings, turning each numeric field into two hex digits
 * with %02x. Only sub-command "21" gets fields appended. buildPacket and buildPacketExt write the
 * same header: an optional sequence prefix when port is 0, then port, a section length from
 * getSecLength, cube id, point, block length and an operand count. They differ only in the body
 * they append through buildBody or buildBodyExt. The static sequenceId is shared by all callers
 * and is read here, never changed.
 */
package com.fenritix.maunzi.maunzilab.bluetooth;

import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

/**
 * PacketBuilder
 * 명령 패킷 문자열을 생성한다.
 */
public class PacketBuilder {

    /**
     * Shared by every caller and written only into packets built with port 0.
     */
    public static int sequenceId;

    /** "02" 명령 뒤에 "00"을 붙인다 */
    public static String padPacket(String opcode) {
        switch (opcode) {
            case "02":
                opcode = opcode + "00";
                break;
            default:
                break;
        }
        MaunziLogger.logDebug("TEST", "sendData : " + opcode);
        return opcode;
    }

    /**
     * Returns subCmd unchanged for anything but "21". A null subCmd, or a null opType with "21",
     * makes the string switch throw NullPointerException. Fields should be 0 to 255: %02x gives
     * more digits above that and eight digits for negatives, which shifts every later field.
     */
    public static String buildPacket(String subCmd, String opType,
                                     int port, int pointX, int cubeId, int blockLength,
                                     int op1, int op2) {
        String opcode = subCmd;

        switch (subCmd) {
            case "21":
                // With port 0 the sequence header comes first. For example, sequenceId 1 with
                // opType "11", cubeId 10, pointX 3, blockLength 2, op1 20 and op2 90 gives
                // "2101002100070a03020311145a".
                opcode += (port == 0 ? String.format("%02x", sequenceId)+ "00" + subCmd : "");
                opcode += String.format("%02x", port);
                // The section length counts the bytes from cube id to the end of the body. For
                // "11" that is cube, point, block, count, opType, op1 and op2, so 7 gives "07";
                // opTypes other than "11" and "19" drop op2 and give 6.
                opcode += getSecLength(opType);
                opcode += String.format("%02x%02x", cubeId, pointX);
                // For opTypes other than "11", blockLength is written as 0 and this field is fixed at 2.
                opcode += String.format("%02x%02x", opType.equals("11")?blockLength:0, opType.equals("11")?3:2);
                opcode += buildBody(opType, op1, op2);
                break;
            default:
                break;
        }

        MaunziLogger.logInfo("sendData : " + opcode);
        return opcode;
    }

    public static String buildPacketExt(String subCmd, String opType,
                                     int port, int pointX, int cubeId, int blockLength,
                                     int op1, int op2, int op3, int op4) {
        String opcode = subCmd;

        switch (subCmd) {
            case "21":
                opcode += (port == 0 ? String.format("%02x", sequenceId)+ "00" + subCmd : "");
                opcode += String.format("%02x", port);
                opcode += getSecLength(opType);
                opcode += String.format("%02x%02x", cubeId, pointX);
                // Here the count comes from getOpLength, so "19" writes 5. That is opType plus the
                // four operand bytes that buildBodyExt appends, and it matches the "09" section
                // length.
                opcode += String.format("%02x%02x", opType.equals("11")?blockLength:0, getOpLength(opType));
                opcode += buildBodyExt(opType, op1, op2, op3, op4);
                break;
            default:
                break;
        }

        MaunziLogger.logInfo("sendData : " + opcode);
        return opcode;
    }

    public static String getSecLength(String opType) {
        MaunziLogger.logInfo("getSecLength type:" + opType);
        String length = "06";
        switch(opType) {
            case "11": length = "07"; break;
            case "19": length = "09"; break;
        }
        return length;
    }

    public static int getOpLength(String opType) {
        int length = 2;
        switch(opType) {
            case "11": length = 3; break;
            case "19": length = 5; break;
        }
        return length;
    }


    /**
     * op2 is ignored unless opType is "11", so the body is two bytes or three.
     */
    static String buildBody(String opType, int op1, int op2) {
        MaunziLogger.logInfo(String.format("setBody op%s, op1:%d, op2:%d", opType, op1, op2));
        String body = opType;
        body += String.format("%02x", op1);
        body += opType.equals("11") ? String.format("%02x", op2) : "";
        return body;
    }

    static String buildBodyExt(String opType, int op1, int op2, int op3, int op4) {
        MaunziLogger.logInfo(String.format("setBody op%s, op1:%d, op2:%d, op3:%d, op4:%d", opType, op1, op2, op3, op4));
        String body = opType;
        body += String.format("%02x", op1);
        body += String.format("%02x", op2);
        body += String.format("%02x", op3);
        body += String.format("%02x", op4);
        return body;
    }
}
