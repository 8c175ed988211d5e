#!/usr/bin/perl
# Stand-in for the sequence-logo renderer that MedusaWriter.createPSSMGif calls and that no
# registry serves. It takes the renderer's options, reads the -f file (one sequence a line) and
# writes <-o>.gif: 400 pixels wide, as a renderer draws its page, the positions sharing the width
# in columns stacked 100 high by the share of each base (A green, C blue, G orange, T red). The
# other options are accepted and ignored.
use strict;
use warnings;
use Getopt::Std;
use GD;

my %opt;
getopts('F:f:k:o:acnY', \%opt) or die "usage: $0 -F GIF -f sequences -o base [-k n -a -c -n -Y]\n";
die "No sequence file given (-f)\n" unless defined $opt{f};
die "No output base given (-o)\n" unless defined $opt{o};
open(my $in, '<', $opt{f}) or die "Cannot read $opt{f}: $!\n";
my @counts;
while (my $line = <$in>) {
    chomp $line;
    my @bases = split //, uc $line;
    $counts[$_]{$bases[$_]}++ for 0 .. $#bases;
}
close $in;
die "No sequences in $opt{f}\n" unless @counts;

my ($width, $height) = (400, 100);
my $image = GD::Image->new($width, $height);
my $white = $image->colorAllocate(255, 255, 255);
my %color = (A => $image->colorAllocate(0, 160, 0), C => $image->colorAllocate(0, 0, 200),
             G => $image->colorAllocate(255, 165, 0), T => $image->colorAllocate(200, 0, 0));
for my $i (0 .. $#counts) {
    my $total = 0;
    $total += $_ for values %{$counts[$i]};
    my $top = 0;
    for my $base (qw(A C G T)) {
        my $share = int($height * ($counts[$i]{$base} || 0) / $total + 0.5);
        next unless $share;
        $image->filledRectangle(int($i * $width / @counts), $top, int(($i + 1) * $width / @counts) - 1,
                                $top + $share - 1, $color{$base});
        $top += $share;
    }
}
open(my $out, '>', "$opt{o}.gif") or die "Cannot write $opt{o}.gif: $!\n";
binmode $out;
print $out $image->gif;
close $out;
