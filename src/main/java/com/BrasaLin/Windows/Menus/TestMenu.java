/*
 * Builds a "Test" menu of developer utilities and dispatches its items to ad hoc routines. The
 * constructor adds two items, one printing fold-grid extents and corner coordinates and one
 * printing the project's data file path, and registers this object as their listener.
 * actionPerformed compares the event source with each item field in turn and runs the first
 * matching routine. Other routines split SEG-Y files by a trace header value, round-trip IBM
 * floats to the console, and export per-survey query results from the geometry database. All work
 * goes through the RefractionProject singleton and logs failures through ErrorLogger instead of
 * rethrowing.
 */
package com.BrasaLin.Windows.Menus;

import com.PecosCore.Data.BufferFactory;
import com.PecosCore.Data.DataTable;
import com.PecosCore.control.Controller;
import com.PecosCore.convert.ByteConverter;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.io.segy.SegyHeader;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.BrasaLin.Windows.Refraction.Import.GliImportDialog;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.grid3.Beamformer;
import com.BrasaLin.grid3.GatherProcessor;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class TestMenu
                    implements ActionListener
{
  /*  =============================================================

      Data

      ============================================================= */

  protected JMenu        testMenu               = new JMenu( "Test" );

  /**
   * Each item field is compared by identity with the event source in actionPerformed; the
   * constructor creates only boundsItem and pathItem, so the others remain null.
   */
  protected JMenuItem    synthGathersItem;
  protected JMenuItem    exceptionItem;
  protected JMenuItem    dataItem;
  protected JMenuItem    floatTestItem;
  protected JMenuItem    refractionImportItem;
  protected JMenuItem    dialogItem;
  protected JMenuItem    wellingtonItem;
  protected JMenuItem    launchItem;
  protected JMenuItem    sqlQueryItem;
  protected JMenuItem    resetItem;
  protected JMenuItem    placeholderItem        = null;
  protected JMenuItem    boundsItem;
  protected JMenuItem    pathItem;
  protected JMenu        mathMenu               = new JMenu( "Math" );

  public TestMenu( JMenuBar menubar )
  {
    try
    {
    menubar.add( testMenu );
    boundsItem = addItem( testMenu, "Test grid code" );
    // Both items share this object as listener, so all clicks arrive at actionPerformed.
    pathItem          = addItem( testMenu, "Print to console" );
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // constructor

  /*  =============================================================

      addItem

      ============================================================= */

  protected JMenuItem addItem( JMenu menu, String name )
  {
    // On failure the error is logged and null is returned, leaving the caller's field null.
    try
    {
    JMenuItem item = new JMenuItem( name );
    menu.add( item );
    item.addActionListener( this );
    return( item );
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
    return( null );
  } // addItem

  /*  =============================================================

      throwSampleException

      ============================================================= */

  protected void throwSampleException() throws Exception
  {
    // By design, the following will generate a run-time exception on purpose
    try { throw new Exception( "Sample exception" ); } 
    catch ( Exception ee ) { ErrorLogger.log( ee ); }
  }  // throwSampleException

  /*  =============================================================

      openDialog

      ============================================================= */

  public void openDialog()
  {
    try
    {
    // The created object is not kept; any work it does happens during construction.
    new GatherProcessor();
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // openDialog

  protected void placeholderAction()
  {
  }  // placeholderAction


  /*  =============================================================

      printDataPath

      ============================================================= */

  public void printDataPath()
  {
    try
    {
    // The path is built by plain concatenation: for a project named P1 under directory D it prints
    // D/Data/P1_data.sgy_wcf.
    String absolutePath = RefractionProject.getInstance().getProjectPath() +
                          "/Data/" +
                          RefractionProject.getInstance().getProjectName() +
                          "_data.sgy_wcf";
    System.out.println( absolutePath );

    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // printDataPath


  /*  =============================================================

      printExtents

      ============================================================= */

  public void printExtents()
  {
    try
    {
    Grid3D grid3 = RefractionProject.getInstance().getFoldGrid();
    Extent extentX = new Extent();
    Extent extentY = new Extent();
    // The extents are filled into the two Extent objects passed in, which act as output
    // parameters.
    grid3.getExtents( extentX, extentY, 0 );

    System.out.println( String.format( "X:  min = %f    max = %f", extentX.getMin(), extentX.getMax() ) );
    System.out.println( String.format( "Y:  min = %f    max = %f", extentY.getMin(), extentY.getMax() ) );

    // The origin and corners below are read only after recompute has run; keep that order.
    grid3.recompute( false );

    double minX = grid3.getOriginX();
    double minY = grid3.getOriginY();

    double incrementX = grid3.getRowCount() * grid3.getInlineBinSize();

    // Corners are taken by row and column index: last row with column 0, first row with last
    // column, and last row with last column; with 100 rows the last row index is 99.
    double maxX = grid3.getXCoordinate( grid3.getRowCount() - 1, 0 );
    double maxY = grid3.getYCoordinate( grid3.getRowCount() - 1, 0 );

    double incrementY = grid3.getColumnCount() * grid3.getCrosslineBinSize();

    double maxX2 = grid3.getXCoordinate( 0, grid3.getColumnCount() - 1 );
    double maxY2 = grid3.getYCoordinate( 0, grid3.getColumnCount() - 1 );

    double maxX3 = grid3.getXCoordinate( grid3.getRowCount() - 1, grid3.getColumnCount() - 1 );
    double maxY3 = grid3.getYCoordinate( grid3.getRowCount() - 1, grid3.getColumnCount() - 1 );

    System.out.println( String.format( "Bottom left:    x = %f    y = %f", minX, minY ) );
    System.out.println( String.format( "Bottom right:   x = %f    y = %f", maxX, maxY ) );
    System.out.println( String.format( "Top left:       x = %f    y = %f", maxX2, maxY2 ) );
    System.out.println( String.format( "Top right:      x = %f    y = %f", maxX3, maxY3 ) );

    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // printExtents


  /*  =============================================================

      splitSegyFile

      ============================================================= */
  
  protected void splitSegyFile( File sourceFile )
  {
    try
    {
    // Opening through SegyFile supplies the header fields used below; if open reports failure the
    // method returns without creating any output.
    SegyFile sourceSegyFile = new SegyFile();
    sourceSegyFile.setFileName( sourceFile.getAbsolutePath() );
    boolean result = sourceSegyFile.open();
    if ( !result )
      return;
    System.out.println( sourceFile.getAbsolutePath() );
    SegyHeader segyHeader = sourceSegyFile.getHeader();
    // Used as the stride between consecutive traces in both the file and the block buffer.
    int bytesPerTracePlusHeader = segyHeader.traceLength;
    int numTraces = sourceSegyFile.getTraceCount();
    int cdpOffset = 206;
    String outputDirectory = "/Users/analyst/Data/Wellington/CAS_SPLIT_518";
    String outputDirectory2 = "/Users/analyst/Data/Wellington/CAS_SPLIT_519";
    String outputDirectory3 = "/Users/analyst/Data/Wellington/CAS_SPLIT_520";
    // Each output keeps the source file's name but sits in its own directory, one per shot value
    // 518, 519 and 520.
    String outputAbsolutePath = outputDirectory + "/" + sourceFile.getName();
    String outputAbsolutePath2 = outputDirectory2 + "/" + sourceFile.getName();
    String outputAbsolutePath3 = outputDirectory3 + "/" + sourceFile.getName();

    // The first 3600 bytes form the SEG-Y file header, copied unchanged to every output so each
    // result begins with the same file header.
    ByteBuffer buffer = BufferFactory.allocate( 0, 3600 );
    RandomAccessFile inputFile = new RandomAccessFile( sourceFile.getAbsolutePath(), "r" );
    long fileTraceCount = ( inputFile.length() - 3600 ) / bytesPerTracePlusHeader;
    // Block size in traces; the block buffer is allocated once at this size and reused on every
    // pass.
    int numTracesToCopy = 5000;

    RandomAccessFile outputFile = new RandomAccessFile( outputAbsolutePath, "rw" );
    RandomAccessFile outputFile2 = new RandomAccessFile( outputAbsolutePath2, "rw" );
    RandomAccessFile outputFile3 = new RandomAccessFile( outputAbsolutePath3, "rw" );

    // Copy TGR header
    inputFile.read( buffer.array(), 0, 3600 );
    outputFile.write( buffer.array(), 0, 3600 );
    outputFile2.write( buffer.array(), 0, 3600 );
    outputFile3.write( buffer.array(), 0, 3600 );

    // Read in blocks
    int lastTraceThisPass;
    int sourceTrace = 0;
    buffer = BufferFactory.allocate( 0, numTracesToCopy * bytesPerTracePlusHeader );
    // Byte order must match the file so getShort below decodes the header value correctly.
    buffer.order( segyHeader.byteOrder );
    int numTracesInThisPass;
    while ( sourceTrace < numTraces ) 
    {
      // The last block is clamped to the trace count: with 12000 traces the passes start at 0,
      // 5000 and 10000, and the third copies 2000 traces.
      lastTraceThisPass = sourceTrace + numTracesToCopy - 1;
      if ( lastTraceThisPass >= numTraces )
        lastTraceThisPass = numTraces - 1;
      numTracesInThisPass = ( lastTraceThisPass - sourceTrace ) + 1;
      int numBytesInThisPass = numTracesInThisPass * bytesPerTracePlusHeader;

      // Read a block of data
      inputFile.seek( 3600 + (long)sourceTrace * bytesPerTracePlusHeader );
      // The seek skips the 3600-byte file header and uses a long product so large trace offsets do
      // not overflow int.
      inputFile.read( buffer.array(), 0, numBytesInThisPass );

      // CAS SHOT 518
      for ( int zzz = 0; zzz < numTracesInThisPass; zzz++ )
      {
        // The value is read as a short at byte 206 inside each trace; for trace index 2 with
        // 4240-byte traces the read is at 8480 + 206 = 8686.
        if ( buffer.getShort( ( zzz * bytesPerTracePlusHeader ) + cdpOffset ) == 518 )
          outputFile.write( buffer.array(), zzz * bytesPerTracePlusHeader, bytesPerTracePlusHeader );          
      }  // for zzz

      // CAS SHOT 520
      for ( int zzz = 0; zzz < numTracesInThisPass; zzz++ )
      {
        // The three passes write to separate files, so their order does not change any output;
        // within each file traces keep their source order.
        if ( buffer.getShort( ( zzz * bytesPerTracePlusHeader ) + cdpOffset ) == 520 )
          outputFile3.write( buffer.array(), zzz * bytesPerTracePlusHeader, bytesPerTracePlusHeader );          
      }  // for zzz

      // CAS SHOT 519
      for ( int zzz = 0; zzz < numTracesInThisPass; zzz++ )
      {
        if ( buffer.getShort( ( zzz * bytesPerTracePlusHeader ) + cdpOffset ) == 519 )
          outputFile2.write( buffer.array(), zzz * bytesPerTracePlusHeader, bytesPerTracePlusHeader );          
      }  // for zzz

      // move to next block
      sourceTrace += ( numTracesToCopy );
    }  // while sourceTrace

    // Files are closed only after all blocks are processed; an exception jumps straight to the
    // logger.
    inputFile.close();
    outputFile.close();
    outputFile2.close();
    outputFile3.close();
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // splitSegyFile

  protected void splitDirectory( String directoryPath )
  {
    try
    {
    File directory = new File( directoryPath );
    // Non-directory paths are ignored silently.
    if ( !directory.isDirectory() )
      return;
    for ( File file : directory.listFiles() )
    {
      // The suffix test is case-sensitive, so only names ending exactly in ".sgy" are split;
      // errors inside splitSegyFile are logged there, so the loop moves on to the next file.
      if ( file.getAbsolutePath().endsWith( ".sgy" ) )
        splitSegyFile( file );
    }  // for file

    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // splitDirectory


  /*  =============================================================

      splitCasFiles

      ============================================================= */

  protected void splitCasFiles()
  {
    try
    {
    splitDirectory( "/Users/analyst/Data/Wellington/CAS2/CAS" );
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // splitCasFiles


  /*  =============================================================

      encodeIbmFloat

      ============================================================= */

  protected void encodeIbmFloat(  float value,
                                  byte [] floatBytes )
  {
    try
    {
    boolean sign = false;
    if ( value < 0.0f )
    {
      sign = true;
      value = -value;  // remove the sign bit
    }

    // Gives the excess-64 base-16 exponent: log2 divided by 4 is the base-16 logarithm, and adding
    // 1 puts the fraction in [1/16, 1). For 1.0 this is 0 + 1 + 64 = 65.
    int exponent = (int)( ( Math.log( value ) / Math.log( 2.0 ) ) / 4.0 + 1.0 + 64.0 );

    // For 1.0 the fraction is 1 / 16^1 = 0.0625.
    double fraction = (double)value / Math.pow( 16.0, ( exponent - 64.0 ) );
    // Scales the fraction to a 24-bit mantissa: 0.0625 becomes 1048576.
    int fractionInt = (int)( 16777216.0 * fraction );  // (2^24)
    // Splits the mantissa into three bytes; 1048576 gives low 0, middle 0 and high 16.
    int fractionLowBytesInt = ( fractionInt & 255 );
    int fractionMidHighBytesInt = ( ( fractionInt / 256 ) & 255 );
    int fractionHighBytesInt = ( ( ( fractionInt / 256 ) / 256 ) & 255 );
    int exponentInt = exponent;
    // Setting bit 7 of the exponent byte encodes a negative value.
    if ( sign )
      exponentInt += 128;

    // Bytes are stored big-endian with sign and exponent first, so 1.0 becomes 65, 16, 0, 0.
    floatBytes[ 3 ] = (byte)toSignedByte( fractionLowBytesInt );
    floatBytes[ 2 ] = (byte)toSignedByte( fractionMidHighBytesInt );
    floatBytes[ 1 ] = (byte)toSignedByte( fractionHighBytesInt );
    floatBytes[ 0 ] = (byte)toSignedByte( exponentInt );

    // test by converting back to float
    float [] convertedFloat = new float[ floatBytes.length / 4 ];
    // Decodes the bytes back to float to compare with the input.
    ByteConverter.toFloats( floatBytes, convertedFloat );
    float check = convertedFloat[ 0 ];
    double check2 = fraction * Math.pow( 16.0, exponent - 64.0 );

    // check
    System.out.println( String.format( "%f  %f", value, check ) );
    double x = 0.0;
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  } // encodeIbmFloat

  protected int toSignedByte( int val )
  {
    try
    {
    // Maps 0..255 to the same bit pattern as a signed byte: 200 becomes -(256 - 200) = -56, which
    // has the same bits as 200.
    if ( val < 128 )
      return( (byte)val );
    return( -(byte)( 256 - val ) );
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
    return( 0 );
  }  // toSignedByte


  /**
   * Each call reuses the same 4-byte array and prints its own round-trip line, so earlier results
   * are overwritten rather than kept.
   */
  protected void testIbmFloat()
  {
    try
    {
    int numVals = 1;
    float [] floatValues = new float[ numVals ];
    float [] valuesCheck = new float[ numVals ];
    byte [] floatBytes = new byte[ numVals * 4 ];

    // Covers powers of ten from 1e-5 up to 1e7, then the same magnitudes negated, to exercise both
    // exponent directions and the sign bit.
    encodeIbmFloat( 1.0f / 100000, floatBytes );
    encodeIbmFloat( 1.0f / 10000, floatBytes );
    encodeIbmFloat( 1.0f / 1000, floatBytes );
    encodeIbmFloat( 1.0f / 100, floatBytes );
    encodeIbmFloat( 1.0f / 10, floatBytes );
    encodeIbmFloat( 1, floatBytes );
    encodeIbmFloat( 10, floatBytes );
    encodeIbmFloat( 100, floatBytes );
    encodeIbmFloat( 1000, floatBytes );
    encodeIbmFloat( 10000, floatBytes );
    encodeIbmFloat( 100000, floatBytes );
    encodeIbmFloat( 10000000, floatBytes );

    encodeIbmFloat( -1.0f / 100000, floatBytes );
    encodeIbmFloat( -1.0f / 10000, floatBytes );
    encodeIbmFloat( -1.0f / 1000, floatBytes );
    encodeIbmFloat( -1.0f / 100, floatBytes );
    encodeIbmFloat( -1.0f / 10, floatBytes );
    encodeIbmFloat( -1, floatBytes );
    encodeIbmFloat( -10, floatBytes );
    encodeIbmFloat( -100, floatBytes );
    encodeIbmFloat( -1000, floatBytes );
    encodeIbmFloat( -10000, floatBytes );
    encodeIbmFloat( -100000, floatBytes );
    encodeIbmFloat( -10000000, floatBytes );
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
    return;
  }  // testIbmFloat


  /*  =============================================================

      exportStatics

      ============================================================= */

  protected void exportStatics( String queryStatement, String modelName )
  {
    try
    {
    RefractionProject project = RefractionProject.getInstance();
    // Without an open project there is no database or path, so nothing is exported.
    if ( !project.isOpen() )
      return;

    String path = project.getProjectPath();
    Database db = project.getGeometryDatabase();

    int minSurveyId = 10;
    int maxSurveyId = 990;
    DataTable exportedTable = null;
    // Survey IDs 10 through 989 are queried one at a time; the upper bound is exclusive.
    for ( int zzz = minSurveyId; zzz < maxSurveyId; zzz++ )
    {
      // The caller's text becomes the SELECT list, and rows come back ordered by point number.
      exportedTable = db.queryTable(  modelName, 
                                      "SELECT " + queryStatement +
                                      " FROM " + modelName + 
                                      " WHERE SURVEYID = " + Integer.toString( zzz ) + 
                                      " ORDER BY POINTNUMBER",
                                      ColumnNames.DEFAULT );
      // Empty results are skipped, so a file exists only for surveys with rows; model Shot and
      // survey 25 produce statics_Shot_25.txt in the project directory.
      if ( exportedTable.getRowCount() > 0 )
        exportedTable.save( path + "/statics_" + modelName + "_" + Integer.toString( zzz ) + ".txt" );
    }  // for zzz
    } // try
    catch( Exception e )
    {
      ErrorLogger.log( e );
    }
  }  // exportStatics


  /*  =============================================================

      actionPerformed

      ============================================================= */

  @Override
  public void actionPerformed( ActionEvent e )
  {
    try
    {
    // The project is fetched once for the branches that check it.
    RefractionProject project = RefractionProject.getInstance();
    if ( e.getSource() == resetItem )
    {
      Controller.reset();
      return;
    }  // if reset item

    if ( e.getSource() == placeholderItem ) 
    {
      placeholderAction();
      return;
    }

    if( e.getSource() == sqlQueryItem )
    {
      // The prompt is not shown at all when no project is open.
      if ( !project.isOpen() )
        return;

      // Get a SQL query from the user
      String queryStatement = JOptionPane.showInputDialog(  null,
                                                            "Query statement",
                                                            "SQL",
                                                            JOptionPane.PLAIN_MESSAGE );

      // Null means the dialog was cancelled and an empty string means nothing was entered; both
      // end without export.
      if ( queryStatement == null )
        return;
      if ( queryStatement.length() < 1 )
        return;

      // The same select list runs against both the Shot and Receiver tables.
      exportStatics( queryStatement, "Shot" );
      exportStatics( queryStatement, "Receiver" );
      return;

    }  // if query item

    if( e.getSource() == synthGathersItem )
    {
      // Flips the shared project flag and relabels the item so its text offers the opposite
      // action.
      project.syntheticGathers = !project.syntheticGathers;
      if ( project.syntheticGathers )
        synthGathersItem.setText( "Turn synthetics gathers off" );
      else
        synthGathersItem.setText( "Turn synthetics gathers on" );
    }

    if ( e.getSource() == launchItem )
    {
      Beamformer.runDemo();
      return;
    }  // if launch item

    if ( e.getSource() == floatTestItem )
    {
      testIbmFloat();
      return;
    }  // if float test item

    // Process a menu item
    if ( e.getSource() == dialogItem ) 
    {
      openDialog();
      return;
    }

    if( e.getSource() == wellingtonItem )
    {
      splitCasFiles();
      return;
    }  // if wellington item

    if ( e.getSource() == exceptionItem )
    {
      // The sample exception is caught and logged inside the call, so this handler's own catch is
      // not what reports it.
      this.throwSampleException();
      return;
    }  // if exception item

    if ( e.getSource() == refractionImportItem )
    {
      new GliImportDialog();
      return;
    }  // if refraction import item

    if ( e.getSource() == boundsItem )
    {
      // The branches run in a fixed order, and each returns after the first match, so one event
      // triggers at most one routine.
      printExtents();
      return;
    }  // if bounds item

    if ( e.getSource() == pathItem )
    {
      printDataPath();
      return;
    }  // if path item

    } // try
    catch( Exception ee )
    {
      ErrorLogger.log( ee );
    }
  }  // actionPerformed

}  // TestMenu
