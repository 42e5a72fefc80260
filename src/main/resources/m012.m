# 山林
size 720 320
ground 6b5a3a 3b2f20
wall 0 0 720 140
wall 0 300 720 20
object tree.an 300 200
object dr_swkl.an 380 220 level=12
object dr_xh.an 480 260 level=12
object dr_aj.an 560 200 level=12
object dr_lmld.an 620 250 level=12
script 999
loadSound 1.mid
end
script 1000
dialog 林子里妖气很重，得小心些。||-|猎人
end
script 700
dialog 山林里的妖怪都清除了，狐穴就在前方。||-|猎人
endmap 1|0
endmap 1|1
bigmap 1|1
end
