"""Stand-in for a Modbus field device: a pymodbus (Debian's python3-pymodbus 3.0) server on 127.0.0.1.

Holds 200 holding registers (register i starts at i), 200 input registers (1000 + i),
200 coils and 200 discrete inputs (on at even addresses), and device identification.
Usage: /usr/bin/python3 stubs/modbus_device.py tcp|rtu|ascii PORT
(rtu and ascii are the serial framings carried over TCP).
"""
import sys

from pymodbus.datastore import ModbusSequentialDataBlock, ModbusServerContext, ModbusSlaveContext
from pymodbus.device import ModbusDeviceIdentification
from pymodbus.framer.ascii_framer import ModbusAsciiFramer
from pymodbus.framer.rtu_framer import ModbusRtuFramer
from pymodbus.framer.socket_framer import ModbusSocketFramer
from pymodbus.server import StartTcpServer

FRAMERS = {"tcp": ModbusSocketFramer, "rtu": ModbusRtuFramer, "ascii": ModbusAsciiFramer}

framer, port = FRAMERS[sys.argv[1]], int(sys.argv[2])
bits = [i % 2 == 0 for i in range(200)]
slave = ModbusSlaveContext(
    hr=ModbusSequentialDataBlock(0, list(range(200))),
    ir=ModbusSequentialDataBlock(0, [1000 + i for i in range(200)]),
    co=ModbusSequentialDataBlock(0, list(bits)),
    di=ModbusSequentialDataBlock(0, list(bits)),
    zero_mode=True)
identity = ModbusDeviceIdentification(info_name={
    "VendorName": "ART", "ProductCode": "ART-MB", "MajorMinorRevision": "1.0"})
StartTcpServer(context=ModbusServerContext(slaves=slave, single=True), identity=identity,
               address=("127.0.0.1", port), framer=framer, allow_reuse_address=True)
