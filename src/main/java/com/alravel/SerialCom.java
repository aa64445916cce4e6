package com.alravel;

import com.fazecast.jSerialComm.SerialPort;

import java.time.Duration;
import java.time.Instant;

//class for communication
class SerialCom
{
    //definicja sekwencji ASCII
    final byte STX = 2;    //Start of Text
    final byte DLE = 16;   //Data Link Escape
    final byte NAK = 21;   //Negative Acknowledge
    final byte ETX = 3;    //End of Text

    final int QVZ = 550;   //acknowledge timeout in ms
    final int ZVZ = 220;   //character timeout in ms
    final int HWD = 50;    //hardware timeout in ms
    final int TX_BUFFER_SIZE = 516;
    final int RX_BUFFER_SIZE = 516;
    final int TX_HANDLER_SIZE = 1024;


    final int TIMEOUT_RETRY = 2;
    final int NAK_RETRY = 2;
    final int HW_TIMEOUT_RETRY = 2;

    //definicja statusu
    enum ComStateType
    {
        IDLE, RECEIVE_REQUEST, RECEIVE, RECEIVE_END, TRANSMIT_REQUEST, TRANSMIT, TRANSMIT_END
    }

    //definicja struktury com
    class ComType {
        ComStateType stateVar;
        int txCounterVar;
        int rxCounterVar;
        byte bccVar;
        boolean txResultVar;    //transmition result: true is OK, false error
        boolean rxResultVar;    //receive result: true is OK, false error

        void setState(ComStateType inputState) {
            stateVar = inputState;
        }

        void setTxCounter(int inputTxCounter) {
            txCounterVar = inputTxCounter;
        }

        void setRxCounter(int inputRxCounter) {
            rxCounterVar = inputRxCounter;
        }

        void setBCC(byte inputBCC) {
            bccVar = inputBCC;
        }

        void setTxResult(boolean inputTxResult) {
            txResultVar = inputTxResult;
        }

        void setRxResult(boolean inputRxResult) {
            rxResultVar = inputRxResult;
        }

        //getter section
        ComStateType getState() {
            return stateVar;
        }

        int getTxCounter() {
            return txCounterVar;
        }

        int getRxCounter() {
            return rxCounterVar;
        }

        byte getBCC() {
            return bccVar;
        }

        boolean getTxResult() {
            return txResultVar;
        }

        boolean getRxResult() {
            return rxResultVar;
        }
    }

    ComType comm;

    byte[] txBuffer;
    byte[] rxBuffer;

    /**
     * Transmit retry counter declaration and initialzation.
     * These variables are required for retrying safe data transfer.
     */
    int comTxNakCounter = 0; //number of nak occurrences during transmit
    int comTxHwTimeoutCounter = 0; //monitors HW subsystem timeout.
    int comTxTimeoutCounter = 0; //monitors ACK timeout
    int comTxEndNakCounter = 0; //number of nak occurrences during transmit finish
    int comTxEndTimeoutCounter = 0; //monitors ACK timeout

    private SerialPort comPort;
    private int comPortIndex = 5; //index into the list of available ports
    private boolean isPortInitialzed = false;



    SerialCom()
    {
        comm = new ComType();
        txBuffer = new byte[TX_BUFFER_SIZE];
        rxBuffer = new byte[RX_BUFFER_SIZE];
    }

    //initialization of com module
    void SerialComInit(int intComPortIndex)
    {
        comPortIndex = intComPortIndex;
        SerialBspInit();
        comm.setState(ComStateType.IDLE);
        isPortInitialzed = true;
    }

    //de-initialization of com module
    void SerialComDeinit()
    {
        // A second call, or a call before init, does nothing.
        if (isPortInitialzed)
        {
            comPort.closePort();
            isPortInitialzed = false;
        }
    }

    boolean SerialComTransmit(byte[] dataToSend, int bytesCount)
    {
        boolean result = false;
        boolean txComplete = false;

        // Cleared first, so a refused or failed call never reports an earlier success.
        comm.setTxResult(false);

        // The state is null until SerialComInit, so a transmit before init is refused and returns
        // false. Payloads over TX_BUFFER_SIZE are refused the same way.
        if (bytesCount <= TX_BUFFER_SIZE && comm.getState() == ComStateType.IDLE)
        {
            comm.setState(ComStateType.TRANSMIT_REQUEST);
            // An abandoned frame may leave retry counts behind, so each frame starts them at 0.
            comTxNakCounter = 0;
            comTxHwTimeoutCounter = 0;
            comTxTimeoutCounter = 0;
            comTxEndNakCounter = 0;
            comTxEndTimeoutCounter = 0;
            // dataToSend must hold at least bytesCount bytes.
            CopyDataToIntBuffer(dataToSend, bytesCount);
            // state processor
            while (!txComplete)
            {
                switch (comm.getState())
                {
                    case TRANSMIT_REQUEST:
                    {
                        comm.setState(ComTransmitRequest());
                        break;
                    }
                    case TRANSMIT:
                    {
                        comm.setState(ComTransmit());
                        break;
                    }
                    case TRANSMIT_END:
                    {
                        comm.setState(ComTransmitEnd());
                        break;
                    }
                    default:
                    {
                        comm.setState(ComStateType.IDLE);
                        break;
                    }
                }

                //processing complete
                if (comm.getState() == ComStateType.IDLE)
                {
                    txComplete = true;
                }

            }
        }

        //processing result
        if (comm.getTxResult())
        {
            result = true;
        } else
        {
            result = false;
        }

        return result;
    }


    /**
     * Handshake: wait for STX, reply DLE, read the frame up to DLE ETX, then check the BCC and
     * reply DLE or NAK. Returns the unstuffed payload, or null on failure, on timeout or when
     * maxBytes exceeds RX_BUFFER_SIZE.
     */
    byte[] SerialComReceive(int maxBytes)
    {
        //receive statemachine
        boolean rxComplete = false;

        comm.setRxResult(false);
        // Forcing IDLE lets a receive start whatever state a previous call left. Every exit path
        // below also ends in IDLE, which allows a later transmit.
        comm.setState(ComStateType.IDLE);
        comm.setRxCounter(0);

        byte[] receivedData = null;

        if (maxBytes <= RX_BUFFER_SIZE)
        {
            // state processor
            while (!rxComplete)
            {
                switch (comm.getState())
                {
                    case IDLE:
                    {
                        comm.setState(ComReceiveIdle());
                        if (comm.getState() == ComStateType.IDLE)
                        {
                            rxComplete = true;
                        }
                        break;

                    }
                    case RECEIVE_REQUEST:
                    {
                        comm.setState(ComReceiveRequest());
                        if (comm.getState() == ComStateType.IDLE)
                        {
                            rxComplete = true;
                        }
                        break;
                    }
                    case RECEIVE:
                    {
                        comm.setState(ComReceive());
                        if (comm.getState() == ComStateType.IDLE)
                        {
                            rxComplete = true;
                        }
                        break;
                    }

                    case RECEIVE_END:
                    {
                        comm.setState(ComReceiveEnd());
                        // RECEIVE_END is always final. Success is signalled only through rxResult.
                        rxComplete = true;
                        break;
                    }

                    default:
                    {
                        rxComplete = true;
                        comm.setState(ComStateType.IDLE);
                        break;
                    }
                }

            }
            if (comm.getRxResult())
            {
                receivedData = CopyFromInternalBuffer();
            }
        }

        return receivedData;
    }


    /**
     * Sends STX and waits for DLE as permission to send the frame. A NAK or a timeout resends STX.
     * Any other byte is ignored.
     */
    private ComStateType ComTransmitRequest()
    {
        ComStateType result = ComStateType.IDLE;

        byte nakCounter = 0;
        byte timeoutCounter = 0;
        byte hwTimeoutCounter = 0;
        Instant tmpTime = SerialBspGetMsCounter();

        //timeoutCounter is used for termination of state after exceeding APP Timeout 2x550ms
        // NAKCounter is used for termination after NAK reception (2x NAK)
        // hwTimeoutCounter is used for termination after exceeding serial bus hardware Timeout 2x50ms
        while (timeoutCounter < TIMEOUT_RETRY && nakCounter < NAK_RETRY && hwTimeoutCounter < HW_TIMEOUT_RETRY)
        {
            if (SerialBspIsTxReady())
            {
                SerialBspTransmit(STX);
                while (true)
                {
                    //stop waiting if response send took more than 550ms
                    if (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() - (QVZ * timeoutCounter) > QVZ)
                    {
                        timeoutCounter++;
                        break; //exit while loop after timeout
                    }
                    //check if RX data were received
                    if (SerialBspIsRxReady(5))
                    {
                        byte tempBuffer = SerialBspReceive();
                        if (tempBuffer == NAK)
                        {
                            nakCounter++;
                            break;
                        } else if (tempBuffer == DLE)
                        {
                            result = ComStateType.TRANSMIT;
                            break;
                        }
                    }
                }
            } else
            {
                // Same sliding window as the ACK timeout, but in HWD steps of 50 ms against the
                // same start time.
                if (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() - (HWD * hwTimeoutCounter) > HWD)
                {
                    hwTimeoutCounter++;
                }
            }

            //exit the while loop
            if (result == ComStateType.TRANSMIT)
            {
                break;
            }

        }

        return result;
    }


    private ComStateType ComTransmit()
    {
        ComStateType result = ComStateType.IDLE;
        int transmitCounter = 0;

        boolean dleFlag = false;
        Instant tmpTime = SerialBspGetMsCounter();

        // The BCC starts at 0xFF and covers the payload plus the trailing DLE and ETX. For payload
        // {0x01, 0x02}: 0xFF^0x01=0xFE, ^0x02=0xFC, ^DLE=0xEC, ^ETX=0xEF. The wire bytes are 01 02
        // 10 03 EF.
        comm.setBCC((byte) 0xFF);

        //Buffer for TX data
        byte[] txHandler = new byte[TX_HANDLER_SIZE];

        //Numbers of bytes to send
        int txHandlerCntr = 0;

        // The three extra steps are DLE, ETX and BCC, taken after the payload as offsets 0, 1 and
        // 2.
        while (transmitCounter < (comm.getTxCounter() +3)) //data followed by DLE, ETX and BCC
        {
            //Read buffer ->Handle -> BCC
            if (SerialBspIsTxReady())  //there is a space
            {
                if (transmitCounter < comm.getTxCounter())
                {
                    txHandler[txHandlerCntr] = txBuffer[transmitCounter];
                    txHandlerCntr++;

                    // Flushing at TX_HANDLER_SIZE keeps the worst case in bounds. A full 516-byte
                    // payload of DLEs becomes 1032 stuffed bytes.
                    if(txHandlerCntr >= TX_HANDLER_SIZE) //if buffer is full
                    {
                        SerialBspTransmit(txHandler, txHandlerCntr); //transmit
                        txHandlerCntr = 0;
                    }

                    comm.setBCC((byte) (txBuffer[transmitCounter] ^ comm.getBCC()));
                    //a DLE in the data is sent twice (byte stuffing)
                    if (false == dleFlag && DLE == txBuffer[transmitCounter])
                    {
                        dleFlag = true;
                    } else if (true == dleFlag && DLE == txBuffer[transmitCounter])
                    {
                        dleFlag = false;
                    }
                } else
                {
                    //if there is still data pending then send the tx handler buffer
                    if(txHandlerCntr > 0)
                    {
                        SerialBspTransmit(txHandler, txHandlerCntr); //transmit
                        txHandlerCntr = 0;
                    }

                    //Now we will send DLE sequence before: ETX, BCC
                    switch (transmitCounter - comm.getTxCounter())
                    {
                        case 0:
                        {
                            SerialBspTransmit(DLE);
                            comm.setBCC((byte) (comm.getBCC() ^ DLE));
                            break;
                        }
                        case 1:
                        {
                            SerialBspTransmit(ETX);
                            comm.setBCC((byte) (comm.getBCC() ^ ETX));
                            break;
                        }
                        case 2:
                        {
                            SerialBspTransmit(comm.getBCC());
                            //system is ready for next transmission
                            comTxHwTimeoutCounter = 0;
                            comTxNakCounter = 0;
                            comTxTimeoutCounter = 0;
                            result = ComStateType.TRANSMIT_END;
                            break; //exit from switch
                        }
                        default:
                        {
                            break;
                        }
                    }
                    if (result == ComStateType.TRANSMIT_END)
                    {
                        return result; //return, we are at the end.
                    }
                }
                // The counter does not advance while a stuffed DLE is pending, so the byte is sent
                // again.
                if (false == dleFlag)
                {
                    transmitCounter++;
                }

                comTxTimeoutCounter = 0; //data packet was sent - reset timeout monitor.
                comTxHwTimeoutCounter = 0; //data packet was sent - reset timeout monitor.

            } else    //there is no space
            {
                if (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() > HWD)
                {
                    comTxHwTimeoutCounter++;

                    // The HW timeout must expire more than HW_TIMEOUT_RETRY times before it counts
                    // as one ACK timeout. More than TIMEOUT_RETRY of those abandons the frame.
                    // Fewer restarts the handshake from STX.
                    if (comTxHwTimeoutCounter > HW_TIMEOUT_RETRY)
                    {
                        comTxTimeoutCounter++;

                        if (comTxTimeoutCounter > TIMEOUT_RETRY)
                        {
                            result = ComStateType.IDLE;
                            comTxNakCounter = 0;
                            comTxTimeoutCounter = 0;
                            comTxHwTimeoutCounter = 0;
                            break; //exit the while loop
                        } else
                        {
                            result = ComStateType.TRANSMIT_REQUEST;
                            comTxTimeoutCounter = 0;
                            break; //exit the while loop
                        }
                    } else
                    {
                        tmpTime = SerialBspGetMsCounter();
                    }
                }
            }

            //handle nak and timeout
            if (SerialBspIsRxReady())
            {
                byte tempBuffer = SerialBspReceive();
                if (tempBuffer == NAK)
                {
                    comTxNakCounter++;
                    comTxHwTimeoutCounter = 0;
                    comTxTimeoutCounter = 0;
                    if (comTxNakCounter > NAK_RETRY)
                    {
                        comTxNakCounter = 0;
                        result = ComStateType.IDLE;
                    } else
                    {
                        result = ComStateType.TRANSMIT_REQUEST;
                    }

                    break; //exit while loop

                }
            }
        }
        return result;
    }


    /**
     * Waits up to QVZ for the receiver's reply to the frame. DLE means acknowledged and sets
     * txResult. A NAK or a timeout restarts from TRANSMIT_REQUEST. The third NAK or third timeout
     * ends with IDLE and txResult false. The counters are fields, so these attempts persist across
     * the loops of one frame.
     */
    private ComStateType ComTransmitEnd()
    {
        Instant tmpTime = SerialBspGetMsCounter();
        ComStateType result = ComStateType.IDLE;

        do
        {
            //check RX buffer for incoming data
            if (SerialBspIsRxReady(5))
            {
                byte tempBuffer = SerialBspReceive();
                if (tempBuffer == NAK)
                {
                    comTxEndNakCounter++;
                    comTxEndTimeoutCounter = 0;

                    if (comTxEndNakCounter > NAK_RETRY)
                    {
                        comTxEndNakCounter = 0;
                        result = ComStateType.IDLE;
                    } else
                    {
                        result = ComStateType.TRANSMIT_REQUEST;
                    }

                    return result;
                } else if (tempBuffer == DLE)
                {
                    comTxEndNakCounter = 0;
                    comTxEndTimeoutCounter = 0;
                    comm.setTxResult(true);
                    return result;
                }
            }
        } while (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() <= QVZ);

        comTxEndTimeoutCounter++;
        if (comTxEndTimeoutCounter > TIMEOUT_RETRY)
        {
            comTxEndNakCounter = 0;
            comTxEndTimeoutCounter = 0;
        } else
        {
            result = ComStateType.TRANSMIT_REQUEST;
        }

        return result;
    }


    private ComStateType ComReceiveRequest()
    {
        ComStateType result = ComStateType.IDLE;
        Instant tmpTime;
        int hwTimeoutCounter = 0;
        tmpTime = SerialBspGetMsCounter();

        do
        {
            if (SerialBspIsTxReady())
            {
                SerialBspTransmit(DLE);
                result = ComStateType.RECEIVE;
                break; // return
            }

        } while (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() - (HWD * hwTimeoutCounter) <= HWD || ++hwTimeoutCounter <= HW_TIMEOUT_RETRY);

        return result;
    }


    private ComStateType ComReceive()
    {
        ComStateType result = ComStateType.IDLE;
        Instant tmpTimeout;
        tmpTimeout = SerialBspGetMsCounter();

        comm.setRxCounter(0);
        boolean dleFlag=false;
        //initial value for calculation of BCC
        comm.setBCC((byte) 0xFF);

        do
        {
            if (SerialBspIsRxReady(5))
            {

                // The size check runs before the write. If the buffer fills before DLE ETX, the
                // result stays IDLE and a NAK is sent.
                if(comm.getRxCounter() >= RX_BUFFER_SIZE)
                {
                    break; //rx buffer is full
                }

                //read into rx buffer
                byte tempBuffer = SerialBspReceive();

                rxBuffer[comm.getRxCounter()] = tempBuffer;
                //calculate BCC
                comm.setBCC((byte) (comm.getBCC() ^ tempBuffer));
                comm.setRxCounter(comm.getRxCounter() + 1);
                //refresh timeout monitor
                tmpTimeout = SerialBspGetMsCounter();

                //check if after filling the tmp array we detect a special character (dle)
                if (true == dleFlag && DLE == tempBuffer)
                {
                    dleFlag = false;
                    comm.setRxCounter(comm.getRxCounter() - 1); //we won't accept this byte to added to the message
                }
                else if(false == dleFlag && DLE == tempBuffer)
                {
                    //let's memorize the DLE
                    dleFlag = true;
                }
                //check ETX character to break
                else if(true == dleFlag && tempBuffer==ETX)
                {
                    //change state and do not add ETX char.
                    result = ComStateType.RECEIVE_END;
                    // DLE and ETX already occupy the last two slots, so the payload is at most 514
                    // bytes. A bare DLE ETX frame leaves an empty payload.
                    comm.setRxCounter(comm.getRxCounter() - 2); //move size down to not accept DLE+ETX.
                    break; //exit while
                }
                // DLE followed by any other character is a protocol error
                else if (true == dleFlag && (tempBuffer != DLE || tempBuffer != ETX))
                {
                    break;
                }
            }
        } while (Duration.between(tmpTimeout, SerialBspGetMsCounter()).toMillis() <= ZVZ);

        //system shall send Nak if RX fails
        if (result == ComStateType.IDLE)
        {
            SendNak();
        }

        return result;
    }


    private ComStateType ComReceiveEnd()
    {
        ComStateType result = ComStateType.IDLE;
        int timeoutCounter = 0;
        Instant tmpTime = SerialBspGetMsCounter();

        do
        {
            if (SerialBspIsRxReady(5))
            {
                byte tempBuffer = SerialBspReceive();

                if (tempBuffer == comm.getBCC())
                {
                    SendAck();
                    comm.setRxResult(true);
                } else
                {
                    SendNak();
                }

                break;
            }

            //timeout
        } while (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() - (QVZ * timeoutCounter) <= QVZ || ++timeoutCounter <= TIMEOUT_RETRY);

        if (timeoutCounter > TIMEOUT_RETRY)
        {
            SendNak();
        }


        return result;
    }

    private ComStateType ComReceiveIdle()
    {
        ComStateType result = ComStateType.IDLE;
        int timeoutCounter = 0;
        Instant tmpTime = SerialBspGetMsCounter();

        do
        {
            if (SerialBspIsRxReady(5))
            {
                byte tempBuffer = SerialBspReceive();

                if (tempBuffer == STX)
                {
                    result = ComStateType.RECEIVE_REQUEST;
                }
                else
                {
                    SendNak();
                    //result stays IDLE
                }

                break;
            }
            //else there is no data to receive
            //timeout
        } while (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() - (QVZ * timeoutCounter) <= QVZ || ++timeoutCounter <= TIMEOUT_RETRY);

        return result;
    }

    private void CopyDataToIntBuffer(byte[] dataToSend, int bytesCount)
    {
        for (int i = 0; i < bytesCount; i++)
        {
            txBuffer[i] = dataToSend[i];
        }
        comm.setTxCounter(bytesCount);
    }

    private byte[] CopyFromInternalBuffer()
    {
        byte[] resultData;
        resultData = new byte[comm.getRxCounter()];

        for (int i = 0; i < comm.getRxCounter(); i++)
        {
            resultData[i] = rxBuffer[i];
        }

        return resultData;
    }

    /**
     * Tries for up to HWD ms. Returns false if the port never became ready.
     */
    private boolean SendNak()
    {
        boolean result = false;
        Instant tmpTime = SerialBspGetMsCounter();

        do
        {
            if (SerialBspIsTxReady())
            {
                SerialBspTransmit(NAK);
                result = true;
                break; // return
            }
            //timeout
        } while (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() <= HWD);

        return result;
    }


    private boolean SendAck()
    {
        boolean result = false;
        Instant tmpTime = SerialBspGetMsCounter();

        do
        {
            if (SerialBspIsTxReady())
            {
                // In this protocol DLE on its own acts as the positive acknowledge.
                SerialBspTransmit(DLE);
                result = true;
                break; // return
            }
            //timeout
        } while (Duration.between(tmpTime, SerialBspGetMsCounter()).toMillis() <= HWD);

        return result;
    }

    //----BSP Section----
    //low level BSP

    private void SerialBspInit()
    {
        SerialPort comPortList[] = SerialPort.getCommPorts();

        // The index is a position in the list of ports found right now. An index outside that list
        // throws.
        comPort = comPortList[comPortIndex];
        // jSerialComm arguments: 115200 baud, 8 data bits, one stop bit, parity 0 (none).
        comPort.setComPortParameters(115200, 8, 1, 0);
        comPort.openPort();
    }

    private Instant SerialBspGetMsCounter()
    {
        return Instant.now();
    }

    private boolean SerialBspIsRxReady()
    {
        boolean result = false;
        if (null != comPort && comPort.bytesAvailable() > 0)
        {
            result = true;
        }

        return result;
    }

    /**
     * When nothing is waiting, this sleeps millisToSleep ms and returns false. Each empty poll in
     * the wait loops therefore costs about 5 ms.
     */
    private boolean SerialBspIsRxReady(int millisToSleep)
    {
        boolean result = false;
        if (null != comPort)
        {
            if (comPort.bytesAvailable() > 0)
            {
                //no action required
                result = true;
            } else
            {
                try
                {
                    Thread.sleep(millisToSleep);
                } catch (Exception e)
                {
                    //do nothing here (no matter for now)
                }
            }
        }
        return result;
    }

    private boolean SerialBspIsTxReady()
    {
        boolean result = false;
        // Only checks that a port exists. It never reports a full output buffer.
        if (null != comPort)
        {
            result = true;
        }
        return result;
    }

    private void SerialBspTransmit(byte dataToSend)
    {
        byte[] txData = new byte[1];
        txData[0] = dataToSend;
        if (null != comPort)
        {
            comPort.writeBytes(txData, 1);
        }
    }

    private void SerialBspTransmit(byte[] bufferToTx, int bytesToSend)
    {
        if (null != comPort)
        {
            comPort.writeBytes(bufferToTx, bytesToSend);
        }
    }

    /**
     * If no port is set, this returns 0.
     */
    private byte SerialBspReceive()
    {
        byte[] result;
        result = new byte[1];

        if (null != comPort)
        {
            comPort.readBytes(result, 1);
        }

        return result[0];
    }
}
