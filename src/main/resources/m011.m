# 青石村: where a new game starts
size 720 320
ground 4a8a3a 1f3f1a
wall 0 0 720 150
wall 0 300 720 20
region 801 110 160 80 55
region 802 230 228 60 57
region 803 55 155 50 45
region 20 650 150 30 150
object npc.an 150 190
object smith.an 260 260
object save.an 80 175
object tree.an 380 180
object tree.an 470 290
object dr_lm.an 420 220 level=10
object dr_lm.an 520 260 level=10
object dr_lm2.an 560 200 level=10
object dr_lm3.an 620 240 level=10
script 999
loadSound 1.mid
end
script 1000
if intro|1
else
dialog 猎人，最近村外妖狐作乱，狼妖四处伤人，大家都不敢出门了。|npc.an|face|村长
dialog 我这就去看看。||-|猎人
keydown fire|[教学]请按【确定键】挥剑
keydown 7|[教学]请按【7键】施展技能
set intro|1
endif
end
script 801
getTaskStatus 1|t1
if t1|0
dialog 村外的狼妖伤了不少人，替我除掉两只吧！|npc.an|face|村长
acceptTask 1
alert 接受任务：清除狼妖
else
if t1|2
completeTask 1
endTask 1
dialog 辛苦了，这些灵石拿去找铁匠强化武器吧。|npc.an|face|村长
else
if t1|3
dialog 多谢你了，猎人。|npc.an|face|村长
else
dialog 狼妖还没有除尽，快去吧。|npc.an|face|村长
endif
endif
endif
end
script 802
getTaskStatus 2|t2
if t2|0
dialog 给我带五十块灵石来，我送你几瓶伤药。|smith.an|face|铁匠
acceptTask 2
else
if t2|2
endTask 2
alert 任务完成！获得伤药。
endif
endif
shop
end
script 803
effect 1
backtime 14
addhp
effect 2
save
end
script 700
alert 附近的狼妖都被消灭了！
end
script 20
isKillAll clear
if clear|1
confirm 离开村子，前往山林吗？
if confirm|0
loadmap m012|30|220|nopj
endif
else
alert 先消灭附近的妖怪！
endif
end
