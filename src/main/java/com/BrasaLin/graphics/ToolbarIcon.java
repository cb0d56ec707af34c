/*
 * Lists toolbar buttons, each naming an image file in the bitmaps folder that IconFactory reads,
 * plus a default label and a tool tip. Several constants share one image file.
 * IconFactory.createButton shows DefaultText only when the image cannot be found, and also passes
 * it as the icon description; ToolTip is used unless a caller supplies its own.
 */
package com.BrasaLin.graphics;

public enum ToolbarIcon
{
	Job("Flow block.png","????","????"),
	DAF("daf.png","????","????"),
	JavaSeis("JavaSeis.png","????","????"),
	SPS("65.png","????","????"),
	SEGY("Segy.png","????","????"),
	GPU("cuda.png","????","????"),
	Dog("Dog.png","????","????"),
	Flatirons("flatironsicon1.jpg","????","????"),

	RedStar("Red star.png","????","????"),


	/**
	 * These two states share one image and differ only in text: the on state offers Turn off and
	 * the off state Turn on.
	 */
	Toggle_OnState("42.png","Turn off","Turn off"),
	Toggle_OffState("42.png","Turn on","Turn on"),

	Gear("Gear.png","Batch","Batch"),
	Mouse("Mouse.png","Mouse","Mouse"),
	ImportedTable("Database.png","Imported Table","Imported Table"),
	ShotTable("Bomb.png","Shot Table","Shot Table"),
	ReceiverTable("Call.png","Receiver Table","Receiver Table"),
	
	Bricks("Bricks.png","Bricks","Bricks"),
	Stack("12.png","Stack","Create new stack"),
	Semblance("semblance.png","Semblance","Semblance options"),
	Monitor("23.png","Monitor","Monitor"),
	Snapshot("66.png","Snapshot","Snapshot options"),
	Profile("32.png","Profiles","Profile selection"),
	
	Info("Info.png","Info","Information"),

	Wiggle("Yin-Yang.png","Wiggle","Wiggle display options"),
	PreviousPicks("68.png","PreviousPicks","PreviousPicks"),
	Navigation("77.png","Navigation","Navigation"),
	PickerPlotExtra("74.png","PickerPlotExtra","Visible picks, header plots"),
	Attributes("3.png","Attributes","Attributes"),
	Gravity("77.png","Gravity","Gravity"),
	Reflection("Best.png","Reflection","Reflection statics"),
	PickControl("Login.png","Wiggle","Wiggle display options"),

	Axis("Statistics.png","Axis","Select horizontal axis"),
	Sequence("61.png","Sequence","Ensemble processing sequence"),
	TaskList("Task list.png","TaskList","TaskList"),
	
	ScanLeft("56.png","Scan left","ScanLeft"),
	ScanRight("57.png","Scan right","ScanRight"),
	ScanHalt("Stop.png","Scan halt","ScanHalt"),

	MoveLeft("tinyleft.png","Move left","Move left"),
	MoveRight("tinyright.png","Move right","Move right"),

	ExpandWindow("tinyexpand.png","Expand Window","Expand Window"),
	ContractWindow("tinycontract.png","Contract Window","Contract Window"),
	CloseWindow("tinyclose.png","Close Window","Close Window"),

	Groups("User group.png","Group","Groups"),
	DraggerWidget("Pointer.png","Pointer","Pointer"),
	MoveToLocation("45.png","MoveToLocation","MoveToLocation"),
	
	Basemap("Globe.png","Basemap","Basemap"),
	Diagram("Diagram.png","Diagram","Diagram"),
	Color("ColorWheel.png","Color","Select color"),
	
	Lock("27.png","Lock","Lock"),
	Unlock("28.png","Unlock","Unlock"),
	
	Up("Up.png","Up","Move up"),
	Down("Down.png","Down","Move down"),

	VisibleTraces("OK.png","Visible","Visible"),

	Refresh("Refresh.png","Refresh","Refresh"),
	Add("Add.png","Add","Add"),
	Delete("Delete.png","Delete","Delete"),
	DeleteAll("Trash.png","Delete all","Delete all"),
	ClearDead("Brightness.png","Clear dead","Clear dead zones"),
	SharedColorScale("Globe.png","Colors","Shared color scale options"),
	TraceSamples("Unordered list.png","View trace samples","View trace samples"),
	
	Windows("64.png","Windows","Windows"),
	Suggestion("3.png","Suggestion","Suggestion"),

	FileOpen("OpenFile.png","Open","File open"),
	FileSave("Save.png","Save","Save file"),
	FileSaveAs("SaveAs.png","Save as","Save to new file"),
	FileNew("Document.png","New","New"),

	Model("model.png","Model","Model parameters"),
	;
	
	/**
	 * A file name relative to the bitmaps folder, resolved by IconFactory.getBitmapUrl.
	 */
	public final String Bitmap;
	public final String ToolTip;
	public final String DefaultText;
	
	/**
	 * The arguments come in the order bitmap, default text, tool tip, which differs from the field
	 * declaration order above; so Stack gets the label Stack and the tool tip Create new stack.
	 */
	ToolbarIcon(String bitmap, String defaultText, String toolTip)
	{
		Bitmap = bitmap;
		DefaultText = defaultText;
		ToolTip = toolTip;
	}
}
