package app.game.core;

/**
 * Static tables of the game: texts, animations, sprite groups, maps, enemies, tasks and prices.
 */
public class GameData {
  public static final int ANIM_HIT = 28;
  
  public static final int ANIM_PROJECTILE = 29;
  
  public static final int ANIM_CURSOR = 30;
  
  public static final int ANIM_DROP = 31;
  
  public static final int ANIM_SCARECROW = 35;
  
  /** First animation row of each hero (stand, walk, attack, hurt), and of each enemy sheet. */
  public static final int[] heroAnims = { 0, 4, 8 };
  
  public static final int[] sheetAnims = { 12, 16, 20, 24 };
  
  /** One part a frame: set, frame, dx, dy, transform index. */
  public static int[][] animData = new int[39][];
  
  public static short[] groupData;
  
  public static short[] groupOffsets;
  
  public static int[] tileRanges;
  
  public static int[] tiles;
  
  public static int[] tileSizes = { 80, 80, 40, 40 };
  
  public static final int MAP_COUNT = 5;
  
  public static int[] mapWidths = { 640, 960, 960, 960, 960 };
  
  /** Walkable box per map: left, top, right, bottom. */
  public static int[][] mapBounds = new int[MAP_COUNT][];
  
  /**
   * Exits per map, 9 shorts: [0] target map, [1..4] box, [5] and [6] where the hero arrives, [8]
   * the side 0 right, 1 top, 2 left, 3 bottom.
   */
  public static short[][][] exits = { 
      { { 1, 600, 130, 640, 230, 60, 180, 0, 0 } }, 
      { { 0, 0, 130, 40, 230, 580, 180, 0, 2 }, { 2, 920, 130, 960, 230, 60, 180, 0, 0 } }, 
      { { 1, 0, 130, 40, 230, 900, 180, 0, 2 }, { 3, 920, 130, 960, 230, 60, 180, 0, 0 } }, 
      { { 2, 0, 130, 40, 230, 900, 180, 0, 2 }, { 4, 920, 130, 960, 230, 60, 180, 0, 0 } }, 
      { { 3, 0, 130, 40, 230, 900, 180, 0, 2 } } };
  
  /** Per map: tile set, area name, ground stage, unused, char data of sheets 15, 16, 17, 21, far background. */
  public static int[][] mapResources = { 
      { 12, 0, 0, 0, 0, 1, 2, 3, 0 }, { 13, 1, 1, 0, 1, 2, 3, 0, 1 }, { 12, 2, 2, 0, 2, 3, 0, 1, 2 }, 
      { 13, 3, 3, 0, 3, 0, 1, 2, 3 }, { 12, 4, 4, 0, 0, 2, 1, 3, -1 } };
  
  /** What MAP_LOAD loads per map: image sets, -1 the enemy sheets, -2 the far background. */
  public static int[][] loadLists = { 
      { 12, -1, -2 }, { 13, -1, -2 }, { 12, -1, -2 }, 
      { 13, -1, -2 }, { 12, -1, -2 } };
  
  /** Markers per map, 8 shorts: [0] role, [1] x, [2] y, [3] name, [7] icon frame. */
  public static short[][][] markers = { 
      { { 0, 120, 160, 0, 0, 0, 0, 92 }, { 1, 220, 160, 5, 0, 0, 0, 0 }, { 2, 320, 160, 6, 0, 0, 0, 1 }, 
        { 3, 420, 160, 7, 0, 0, 0, 2 }, { 4, 520, 160, 8, 0, 0, 0, 3 } }, 
      {}, { { 5, 700, 170, 0, 0, 0, 0, 4 } }, { { 5, 800, 200, 0, 0, 0, 0, 4 } }, {} };
  
  /** Decorations per map: animation, x, y, flag (0 fixed, 1 front, 3 back). */
  public static int[][][] decorations = { 
      { { 32, 120, 160, 3 }, { 32, 220, 160, 3 }, { 32, 320, 160, 3 }, { 32, 420, 160, 3 }, { 32, 520, 160, 3 } }, 
      { { 33, 300, 120, 3 }, { 34, 500, 240, 1 } }, { { 33, 400, 120, 3 } }, { { 34, 600, 240, 1 } }, { { 33, 200, 120, 3 } } };
  
  /** Enemies per map: kind, x, y. */
  public static int[][][] spawns = { 
      {}, { { 0, 400, 160 }, { 0, 600, 200 }, { 1, 800, 180 } }, 
      { { 0, 400, 200 }, { 2, 550, 160 }, { 1, 700, 190 }, { 2, 850, 170 } }, 
      { { 1, 400, 170 }, { 2, 600, 210 }, { 1, 750, 160 }, { 0, 850, 200 } }, 
      { { 3, 700, 180 }, { 1, 500, 160 }, { 2, 550, 210 } } };
  
  /** Enemy kinds: sheet, hp, attack, defense, tier, name, experience, money, drop item, drop %, speed. */
  public static int[][] enemyKinds = { 
      { 0, 60, 8, 2, 2, 10, 20, 10, 4, 50, 3 }, { 1, 90, 12, 4, 1, 11, 30, 15, 5, 40, 4 }, 
      { 2, 70, 14, 3, 2, 12, 30, 15, 6, 40, 3 }, { 3, 400, 20, 8, 0, 13, 150, 80, 17, 100, 3 } };
  
  /** Hero base stats: hp, attack, defense, speed, critical, and their rise per level. */
  public static int[][] heroStats = { 
      { 200, 20, 5, 6, 10, 20, 3, 1 }, { 260, 24, 8, 5, 12, 25, 4, 2 }, { 240, 28, 6, 6, 15, 22, 5, 1 } };
  
  /** Weapon levels: attack, defense, speed, critical bonus, then hero level, item 17 and money needed. */
  public static int[][] weaponStats = { 
      { 0, 0, 0, 0, 0, 0, 0 }, { 5, 1, 0, 1, 2, 1, 100 }, { 10, 2, 0, 2, 4, 2, 300 }, 
      { 16, 3, 1, 3, 6, 3, 600 }, { 23, 4, 1, 4, 8, 4, 1000 }, { 31, 6, 1, 5, 10, 5, 1600 }, 
      { 40, 8, 2, 6, 12, 6, 2500 } };
  
  /** Skill levels: hero level, item 17 and money needed, then the special charges it gives. */
  public static int[][] skillTable = { 
      { 0, 0, 0, 2 }, { 2, 1, 200, 3 }, { 3, 1, 400, 4 }, { 4, 2, 700, 5 }, { 5, 2, 1000, 6 }, 
      { 6, 3, 1500, 7 }, { 7, 3, 2000, 8 }, { 8, 4, 3000, 9 }, { 9, 5, 4000, 10 } };
  
  /** Potions, 6 a row: [3] item + 25, [4] percent, [5] price. */
  public static int[] potionData = { 0, 0, 0, 25, 30, 20, 0, 0, 0, 26, 60, 50, 0, 0, 0, 27, 100, 60, 0, 0, 0, 28, 100, 120 };
  
  /** Buffs, 7 a row: [3] cost, [5] percent, [6] seller. */
  public static int[] buffData = { 0, 0, 0, 100, 0, 20, 7, 0, 0, 0, 100, 0, 20, 7, 0, 0, 0, 100, 0, 50, 7, 0, 0, 0, 200, 0, 100, 7 };
  
  public static int[] itemPrices = { 10, 25, 30, 60, 5, 8, 8, 12, 15, 20, 20, 25, 30, 40, 50, 60, 80, 100, 10, 15, 20 };
  
  /** Per name: portrait frame in set 42. */
  public static short[] portraits = { 12, 0, 1, 2, 3, 13, 14, 15, 16, 17, 18, 18, 18, 19 };
  
  public static String[] names = { "李靖", "风云", "秦琼", "罗成", "杨林", "铁匠", "药师", "商人", "师父", "稻草人", 
      "山贼", "刀客", "弓手", "山贼头目" };
  
  public static String[] chapterNames = { "第一章 初入江湖", "第二章 山寨风云", "第三章 古道追踪", "第四章 边关烽火", 
      "第五章 虎牢之战", "第六章 夜探敌营", "第七章 江上决战", "第八章 深山寻宝", "第九章 皇城危机", "第十章 决战之巅" };
  
  public static String[] missionTitles = { "初入江湖", "山寨风云", "古道追踪", "边关烽火", "虎牢之战", "夜探敌营", 
      "江上决战", "深山寻宝", "皇城危机", "决战之巅" };
  
  public static String[] areaNames = { "大本营", "山道", "密林", "古道", "山寨" };
  
  public static String[] weaponNames = { "木剑", "铁剑", "钢剑", "青锋剑", "龙泉剑", "倚天剑", "风云剑", 
      "木锏", "铁锏", "钢锏", "熟铜锏", "金装锏", "虎头锏", "秦家锏", 
      "木刀", "铁刀", "钢刀", "大环刀", "雁翎刀", "金背刀", "靠山刀" };
  
  public static String[] itemNames = { "小还丹", "大还丹", "回气丹", "九转丹", "兽皮", "断刀", "箭矢", "布匹", "铜钱袋", 
      "玉佩", "药草", "灵芝", "人参", "虎骨", "熊胆", "夜明珠", "金条", "玄铁", "丝绸", "茶叶", "瓷器", 
      "秦琼马鞍", "罗成枪头", "杨林虎符" };
  
  public static String[] itemDescriptions = { "回复少量生命", "回复大量生命", "内力全满", "生命内力全满", "山贼身上的兽皮", 
      "折断的刀", "弓手的箭", "普通的布", "一袋铜钱", "温润的玉佩", "常见的药草", "珍贵的灵芝", "百年人参", "猛虎之骨", 
      "黑熊之胆", "夜里发光的珠子", "一根金条", "打造兵器的$玄铁$", "上好的丝绸", "江南的茶叶", "精美的瓷器", 
      "秦琼的马鞍", "罗成的枪头", "杨林的虎符" };
  
  public static String[] dialogs = { "来得正好，有件事要交给你。", "请大人吩咐！", "此事凶险，万事小心。", "放心，定不辱命！", 
      "山贼作乱，速去剿灭！", "遵命！" };
  
  /** Per dialog group its lines: negative or 0 the left speaker's dialog, positive the right one's. */
  public static short[][] dialogIndex = { { 0, 1, -2, 3 }, { -4, 5 } };
  
  /** The current task's texts: name, giver, brief, minimap text, goal prefix. */
  public static String[] taskTexts = { "", "", "", "", "" };
  
  public static final int TASKS_PER_CHAPTER = 2;
  
  /** Tasks per chapter, in order: map, goal (0 kill a kind, 1 kill all, 2 reach a marker), target, count, money, experience, reward item, dialog group. */
  public static int[][] tasks = { 
      { 1, 0, 0, 2, 50, 60, 0, 1 }, { 2, 2, 0, 0, 60, 80, 1, 0 }, 
      { 1, 1, 0, 0, 80, 100, 2, 1 }, { 3, 0, 1, 2, 100, 120, 21, 0 }, 
      { 2, 0, 2, 2, 100, 140, 0, 1 }, { 3, 2, 0, 0, 120, 160, 17, 0 }, 
      { 3, 1, 0, 0, 140, 180, 1, 1 }, { 4, 0, 3, 1, 160, 200, 17, 0 }, 
      { 2, 1, 0, 0, 180, 220, 2, 1 }, { 4, 1, 0, 0, 200, 260, 23, 0 }, 
      { 1, 0, 1, 1, 220, 280, 3, 1 }, { 3, 2, 0, 0, 240, 300, 17, 0 }, 
      { 2, 0, 2, 2, 260, 320, 1, 1 }, { 4, 1, 0, 0, 280, 340, 17, 0 }, 
      { 3, 1, 0, 0, 300, 360, 3, 1 }, { 2, 2, 0, 0, 320, 380, 17, 0 }, 
      { 4, 0, 1, 1, 340, 400, 2, 1 }, { 3, 0, 2, 1, 360, 420, 17, 0 }, 
      { 1, 1, 0, 0, 380, 440, 3, 1 }, { 4, 0, 3, 1, 400, 500, -1, 0 } };
  
  public static String[] taskNames = { "1-剿灭山贼", "2-探查密林", "1-清扫山道", "2-夺回马鞍", "1-弓手之患", "2-古道寻踪", 
      "1-古道伏兵", "2-击败头目", "1-密林苦战", "2-虎牢夺符", "1-夜袭刀客", "2-潜入敌营", "1-江边弓手", "2-江上决战", 
      "1-深山清剿", "2-寻找宝藏", "1-皇城刀客", "2-皇城弓手", "1-决战前夕", "2-决战之巅" };
  
  public static String[] taskBriefs = { "到$山道$击败$2$个山贼。", "到$密林$找到可疑之处。", "消灭$山道$所有敌人。", 
      "到$古道$击败$2$个刀客。", "到$密林$击败$2$个弓手。", "在$古道$找到山贼踪迹。", "消灭$古道$所有敌人。", 
      "到$山寨$击败山贼头目。", "消灭$密林$所有敌人。", "消灭$山寨$所有敌人。", "到$山道$击败$1$个刀客。", 
      "潜入$古道$深处。", "到$密林$击败$2$个弓手。", "消灭$山寨$所有敌人。", "消灭$古道$所有敌人。", "到$密林$寻找宝藏。", 
      "到$山寨$击败$1$个刀客。", "到$古道$击败$1$个弓手。", "消灭$山道$所有敌人。", "到$山寨$击败山贼头目。" };
  
  public static String[] storyTexts = { "隋末天下大乱，盗贼四起。少年$风云$离家闯荡江湖，投奔李靖帐下。", 
      "山寨贼人日益猖獗，风云奉命前去剿灭。", "贼人残部逃入古道，风云一路追踪。", "边关告急，烽火连天。", 
      "虎牢关下，杨林大军压境。", "风云夜探敌营，查明敌情。", "敌军沿江而下，一场恶战在所难免。", "传闻深山藏有宝物。", 
      "皇城之中暗流涌动。", "最后的决战即将来临！" };
  
  public static String[][] sceneTitles = { { "隋末乱世", "英雄出少年", "投奔大营" }, { "山寨之患", "奉命出征" } };
  
  public static String[] helpLines = { 
      "操作说明", "方向键:移动", "5键:攻击", "7键:特殊攻击", "9键:必杀", "0键:小地图", "右软键:暂停", 
      "游戏目标", "在大本营接受任务", "完成任务获得奖励", "任务完成后返回", "大本营交任务", "完成全部任务", "即可进入下一章", "共十章", 
      "人物成长", "击败敌人获得经验", "经验满后等级提升", "等级提升后", "生命攻击防御提升", "铁匠处可升级武器", "升级需要玄铁", 
      "和金钱", "师父处可提升功力", "功力越高必杀越多", 
      "道具", "药师处购买丹药", "丹药可回复生命", "或者内力", "商人处可购买增益", "增益在一次任务内有效", "道具可以买卖", 
      "买入价格是卖出的两倍", "卖出可换取金钱", 
      "英雄", "集齐五个秦琼马鞍", "可得英雄秦琼", "集齐五个杨林虎符", "可得英雄杨林", "英雄可在任务中出战", "祝您游戏愉快" };
  
  public static String[] creditLines = { "全剧终", "", "策划", "星河", "", "程序", "星河", "", "美术", "星河", "", "感谢您的游玩" };
  
  public static String[] loadingTips = { "提示:按5键连续攻击", "提示:按7键发动特殊攻击", "提示:内力满后按9键发动必杀", 
      "提示:按0键查看小地图" };
  
  static {
    int[] sets = { 20, 22, 23, 15, 16, 17, 21 };
    for (int i = 0; i < sets.length; i++) {
      animData[i * 4] = anim(sets[i], 0, 1, 32, 48);
      animData[i * 4 + 1] = anim(sets[i], 1, 2, 32, 48);
      animData[i * 4 + 2] = anim(sets[i], 3, 3, 32, 48);
      animData[i * 4 + 3] = anim(sets[i], 6, 2, 32, 48);
    } 
    animData[ANIM_HIT] = anim(7, 0, 4, 32, 48);
    animData[ANIM_PROJECTILE] = anim(14, 0, 4, 32, 48);
    animData[ANIM_CURSOR] = anim(18, 0, 2, 32, 48);
    animData[ANIM_DROP] = anim(25, 0, 2, 32, 48);
    animData[32] = anim(47, 0, 2, 32, 48);
    animData[33] = anim(45, 0, 2, 32, 48);
    animData[34] = anim(7, 4, 2, 32, 48);
    for (int i = 0; i < 4; i++)
      animData[ANIM_SCARECROW + i] = anim(33, i, 1, 32, 48); 
    // Groups 0..19 the title, 20 the chapter cards, 21..30 the chapters' minimaps (two entries a
    // location), 31..34 the exit arrows per side, 35 the cutscene sprite.
    short[] locations = { -100, 20, 0, 60, 100, 30, 200, 80, 280, 120 };
    groupOffsets = new short[37];
    groupData = new short[(20 + 10 + 10 * 10 + 4 * 2 + 3) * 5];
    int n = 0, g = 0;
    for (; g < 20; g++) {
      groupOffsets[g] = (short)n;
      n = part(n, 36, g % 7, 100 + g * 2, 100 - g);
    } 
    groupOffsets[g++] = (short)n;
    for (int i = 0; i < 10; i++)
      n = part(n, 35, 1 + i % 8, 25 + i % 5 * 40, 70 + i / 5 * 60); 
    for (; g < 31; g++) {
      groupOffsets[g] = (short)n;
      for (int i = 0; i < locations.length; i += 2) {
        n = part(n, 34, 0, locations[i], locations[i + 1]);
        n = part(n, 34, 0, locations[i] + 16, locations[i + 1]);
      } 
    } 
    short[] arrows = { 12, 16, 11, 12, 10, 14, 13, 18 };
    for (int i = 0; i < 4; i++, g++) {
      groupOffsets[g] = (short)n;
      n = part(n, 27, arrows[i * 2], 0, 0);
      n = part(n, 26, arrows[i * 2 + 1], 0, 0);
    } 
    groupOffsets[g++] = (short)n;
    for (int i = 0; i < 3; i++)
      n = part(n, 36, i, i * 30, 60); 
    groupOffsets[g] = (short)n;
    // Ground tiles on layer 0 and a row of stones on layer 3; the other layers are empty.
    tileRanges = new int[MAP_COUNT * 10];
    int count = 0;
    for (int m = 0; m < MAP_COUNT; m++)
      count += mapWidths[m] / 80 * 2 + mapWidths[m] / 160; 
    tiles = new int[count * 4];
    n = 0;
    for (int m = 0; m < MAP_COUNT; m++) {
      mapBounds[m] = new int[] { 20, 130, mapWidths[m] - 20, 230 };
      tileRanges[m * 10] = n;
      for (int x = 0; x < mapWidths[m]; x += 80) {
        n = tile(n, x, 80, 0);
        n = tile(n, x, 160, 0);
      } 
      tileRanges[m * 10 + 1] = tileRanges[m * 10 + 2] = tileRanges[m * 10 + 3] = tileRanges[m * 10 + 4] = 
        tileRanges[m * 10 + 5] = tileRanges[m * 10 + 6] = n;
      for (int x = 60; x < mapWidths[m]; x += 160)
        n = tile(n, x, 228, 1); 
      tileRanges[m * 10 + 7] = tileRanges[m * 10 + 8] = tileRanges[m * 10 + 9] = n;
    } 
  }
  
  /** A body-sized frame run: dx, dy hang the part centred above the unit's feet. */
  private static int[] anim(int set, int first, int count, int w, int h) {
    int[] row = new int[count * 5];
    for (int i = 0; i < count; i++) {
      row[i * 5] = set;
      row[i * 5 + 1] = first + i;
      row[i * 5 + 2] = -w / 2;
      row[i * 5 + 3] = -h;
    } 
    return row;
  }
  
  private static int part(int n, int set, int frame, int dx, int dy) {
    groupData[n] = (short)set;
    groupData[n + 1] = (short)frame;
    groupData[n + 2] = (short)dx;
    groupData[n + 3] = (short)dy;
    return n + 5;
  }
  
  private static int tile(int n, int x, int y, int type) {
    tiles[n * 4] = x;
    tiles[n * 4 + 1] = y;
    tiles[n * 4 + 2] = type;
    return n + 1;
  }
}
