@echo off
rem Writes the firmware image firmware_<version>.hex, kept in this folder, to the device on the given port
rem through its AVR109 serial bootloader. The image is the device's own and is not in this repository.
rem Arguments: the port, this folder with its trailing separator, the firmware version.
avrdude -p atmega32u4 -c avr109 -P %1 -b 57600 -D -U "flash:w:%2firmware_%3.hex:i"
