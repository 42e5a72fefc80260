# a map whose script tries the engine's own commands
size 240 320
ground 000000 000000
script 1
set a|1
if a|1
say yes
if b|1
say no
else
say nested-else
endif
else
say no
endif
wait
say after
end
