@echo off
rem Runs a command the given number of times: benchmark-command COUNT COMMAND
for /L %%i in (1,1,%1) do call %2
