package com.zaltetro.lib.service;

public class Emoticons {
public static String[] faceTags1 = {
		"[zaltetro_f000]",
		"[zaltetro_f001]",
		"[zaltetro_f002]",
		"[zaltetro_f003]",
		"[zaltetro_f004]",
		"[zaltetro_f005]",
		"[zaltetro_f006]",
		"[zaltetro_f007]",
		"[zaltetro_f008]",
		"[zaltetro_f009]",
		"[zaltetro_f010]",
		"[zaltetro_f011]",
		"[zaltetro_f012]",
		"[zaltetro_f013]",
		"[zaltetro_f014]",
		"[zaltetro_f015]",
		"[zaltetro_f016]",
		"[zaltetro_f017]",
		"[zaltetro_f018]",
		"[zaltetro_f019]",
		"[zaltetro_f020]",
		"[zaltetro_f021]",
		"[zaltetro_f022]",
		"[zaltetro_f023]",
} ;

public static String[] faceNames1 = {
		"[微笑]",
		"[微笑]",
		"[撇嘴]",
		"[色]",
		"[发呆]",
		"[得意]",
		"[流泪]",
		"[猪头]",
		"[闭嘴]",
		"[睡]",
		"[大哭]",
		"[尴尬]",
		"[发怒]",
		"[调皮]",
		"[呲牙]",
		"[惊讶]",
		"[难过]",
		"[酷]",
		"[冷汗]",
		"[抓狂]",
		"[吐]",
		"[偷笑]",
		"[可爱]",
		"[白眼]",
} ;

public static String[] faceTags2 = {
    "[zaltetro_f024]",
    "[zaltetro_f025]",
    "[zaltetro_f026]",
    "[zaltetro_f027]",
    "[zaltetro_f028]",
    "[zaltetro_f029]",
    "[zaltetro_f030]",
    "[zaltetro_f031]",
    "[zaltetro_f032]",
    "[zaltetro_f033]",
    "[zaltetro_f034]",
    "[zaltetro_f035]",
    "[zaltetro_f036]",
    "[zaltetro_f037]",
    "[zaltetro_f038]",
    "[zaltetro_f039]",
    "[zaltetro_f040]",
    "[zaltetro_f041]",
    "[zaltetro_f042]",
    "[zaltetro_f043]",
    "[zaltetro_f044]",
    "[zaltetro_f045]",
    "[zaltetro_f046]",
    "[zaltetro_f047]",
};

public static String[] faceNames2 = {
	"[傲慢]",/*傲慢*/
	"[饥饿]",/*饥饿*/
	"[困]",/*困*/
	"[惊恐]",/*惊恐*/
	"[流汗]",/*流汗*/
	"[憨笑]",/*憨笑*/
	"[大兵]",/*大兵*/
	"[奋斗]",/*奋斗*/
	"[咒骂]",/*咒骂*/
	"[疑问]",/*疑问*/
	"[晕]",
	"[折磨]",
	"[衰]",
	"[骷髅]",
	"[敲打]",
	"[再见]",
	"[擦汗]",
	"[抠鼻]",
	"[鼓掌]",
	"[糗大了]",
	"[坏笑]",
	"[左哼哼]",
	"[右哼哼]",
	"[哈欠]",
} ;

public static String[] faceTags3 = {
    "[zaltetro_f048]",
    "[zaltetro_f049]",
    "[zaltetro_f050]",
    "[zaltetro_f051]",
    "[zaltetro_f052]",
    "[zaltetro_f053]",
    "[zaltetro_f054]",
    "[zaltetro_f055]",
    "[zaltetro_f056]",
    "[zaltetro_f057]",
    "[zaltetro_f058]",
    "[zaltetro_f059]",
    "[zaltetro_f060]",
    "[zaltetro_f061]",
    "[zaltetro_f062]",
    "[zaltetro_f063]",
    "[zaltetro_f064]",
    "[zaltetro_f065]",
    "[zaltetro_f066]",
    "[zaltetro_f067]",
    "[zaltetro_f068]",
    "[zaltetro_f069]",
    "[zaltetro_f070]",
    "[zaltetro_f071]",
} ;
public static String[] faceNames3 = {
	"[鄙视]",/*鄙视*/
	"[委屈]",/*委屈*/
	"[快哭了]",/*快哭了*/
	"[阴险]",/*阴险*/
	"[亲亲]",/*亲亲*/
	"[吓]",/*吓*/
	"[可怜]",/*可怜*/
	"[菜刀]",/*菜刀*/
	"[西瓜]",/*西瓜*/
	"[啤酒]",/*啤酒*/
	"[篮球]",/*篮球*/
	"[乒乓球]",/*乒乓球*/
	"[爱心]",/*爱心*/
	"[爱心]",
	"[心碎]",
	"[蛋糕]",
	"[闪电]",
	"[地雷]",
	"[f066]",
	"[f067]",
	"[f068]",
	"[f069]",
	"[f070]",
	"[f071]",
} ;


	public static String[] altFaceCodes = new String[] {
		"\\U0001F601",
		"f0asd01",
		"f00asd2",
		"fasd003",
		"f0gf04",
		"f00fg5",
		"f0gfdh06",
		"fhjgh007",
		"f0gh08",
		"ffgh009",
		"f010",
		"f011",
		"f012",
		"f013",
		"f014",
		"f015",
		"f016",
		"f017",
		"f05err18",
		"f045fd19",
		"f0234sdf20",
		"fsdfg021",
		"f0jjjh22",
		"f0hjh23"};
	
	
}
